/*
 * Shows the stores as markers on a Google map. In onCreate, inside verifyInternetAndLoadView, the
 * activity creates the view model, sets the layout, registers observers, asks for the map
 * asynchronously and shows the progress dialog. Loading is then driven by the map callback:
 * onMapReady keeps the map, sets up its info windows and tap logging, and calls viewModel.list().
 * When storesAdded emits true, a marker is drawn for each store with coordinates and the dialog is
 * hidden; storesAPIError hides it and shows an error dialog instead.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.StoreGeolocation
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.CustomInfoWindowAdapter
import br.com.pelrivo.viewModel.StoresViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class StoreLocatorActivity : BaseMenuActivity(), OnMapReadyCallback {

    private lateinit var viewModel: StoresViewModel
    /**
     * Lateinit and assigned only in onMapReady, so reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var map: GoogleMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.title = getString(R.string.menu_store_locator)

        verifyInternetAndLoadView {

            viewModel = StoresViewModel(baseContext)

            setContentView(R.layout.activity_store_locator)

            configureObservables()

            configureMap()

            // The stores are listed once the map is ready (onMapReady), because the markers
            // are drawn on it.
            setProgressDialogStatus(true)
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("StoreLocator", "StoreLocatorActivity")
    }

    private fun configureMap() {

        // This must run after setContentView, because the fragment comes from
        // activity_store_locator; without it the lookup returns null and the non-null cast throws.
        val mapFragment = (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment)

        mapFragment.getMapAsync(this)
    }

    /**
     * map is assigned only here, and the storesAdded observer draws markers on it, so the stores
     * are listed from here, after the map is set.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map.setInfoWindowAdapter(CustomInfoWindowAdapter(this))

        // Logs the tapped coordinates as text, so a tap at latitude -23.5 is sent as "-23.5".
        map.setOnMapClickListener { point ->
            logCustomEvent(
                "store_selected", mapOf(
                    "latitude" to point.latitude.toString(),
                    "longitude" to point.longitude.toString()
                )
            )
        }

        viewModel.list()
    }

    private fun configureObservables() {
        this.viewModel.storesAdded.observe(this) { success ->
            if (success == true) {
                viewModel.getStores().forEachIndexed { _, store ->
                    // A store without a location, or with a blank coordinate, gets no marker
                    if (!store.location?.latitude.isNullOrBlank() && !store.location?.longitude.isNullOrBlank()) {
                        // The check above already fails when location is null, so the empty
                        // StoreGeolocation fallback only gives the compiler a non-null value.
                        val geolocation = store.location ?: StoreGeolocation()
                        // Coordinates are held as strings and parsed here, e.g. "-23.55" becomes
                        // -23.55.
                        val location = LatLng(
                            geolocation.latitude.toDouble(),
                            geolocation.longitude.toDouble()
                        )

                        map.addMarker(
                            MarkerOptions()
                                .position(location)
                                .snippet(store.fullDescription)
                                .title(store.name)
                        )
                    }
                }

                // The dialog is hidden only on true; a false emission leaves it on screen.
                setProgressDialogStatus(false)
            }
        }

        // The error value is ignored: any emission hides the progress dialog and shows the same
        // generic message.
        this.viewModel.storesAPIError.observe(this) { _ ->
            setProgressDialogStatus(false)

            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        }
    }
}
