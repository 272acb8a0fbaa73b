/*
 * Shows the home feed list, along with the rating prompt, the update check, feed filtering and the
 * profile photo picker. Setup happens inside the block passed to verifyInternetAndLoadView, which
 * builds the view model, layout, photo helper, recycler and observers, and then asks the view
 * model for data and the latest version. Results come back as LiveData flags. When feedsAdded is
 * true, a new HomeAdapter is built; feedsUpdated and feedsFiltered swap the adapter's list; a
 * scroll listener asks for more items and is guarded by the loading flag. Filter choices return
 * through onDialogFilterPositiveClick. Picked photos return through onPhoto, are rotated according
 * to EXIF, and are saved under the user id.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Banner
import br.com.pelrivo.model.firebase.Feed
import br.com.pelrivo.model.general.configurations.FeedFilterConfiguration
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.model.general.homeData.FeedHome
import br.com.pelrivo.model.general.homeData.IHomeItems
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.ImageStorageUtils
import br.com.pelrivo.utils.NetworkUtils
import br.com.pelrivo.utils.PhotoUtils
import br.com.pelrivo.utils.RealPathUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.HomeAdapter
import br.com.pelrivo.view.fragments.FilterFeedsDialogFragment
import br.com.pelrivo.viewModel.HomeViewModel
import io.github.g00fy2.versioncompare.Version
import hotchemi.android.rate.AppRate

class HomeActivity : BaseMenuActivity(), FilterFeedsDialogFragment.FilterFeedsDialogListener, PhotoUtils.OnPhotoListener {
    private var adapter: HomeAdapter? = null
    /**
     * Assigned only inside the verifyInternetAndLoadView block. The menu handlers, dialog
     * callbacks and observers all read it, so touching it before that block runs throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: HomeViewModel

    /**
     * Set to true when the scroll listener asks for more items, and set back to false only when
     * feedsUpdated or feedsFiltered emits true. While it is true, further scrolling does not call
     * loadMoreItems again.
     */
    private var loading: Boolean = false

    /**
     * The filter dialog receives this list object itself, not a copy made here.
     * onDialogFilterPositiveClick clears and refills it, so the next dialog opens with the last
     * confirmed choices.
     */
    private val selectedFilters = arrayListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        verifyInternetAndLoadView {
            viewModel = HomeViewModel(baseContext)
            // The layout must be set before setupRecycler and configureObservables, because both
            // look up home_recycler_view with findViewById.
            setContentView(R.layout.activity_home)
            photoUtils = PhotoUtils.getInstance(this, this, this)
            configureRate()
            setupRecycler()
            configureObservables()
            // Shows the progress dialog before loading starts. It is hidden again through the
            // loadingVisibility observer.
            setProgressDialogStatus(true)
            viewModel.loadData()
            viewModel.getLastVersion()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Home", "HomeActivity")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            // The menu is inflated only when online and when more than one of the six source
            // preferences is on. For example, two enabled sources give 2 > 1 and the menu appears,
            // while one enabled source gives no menu. Returning true still lets the (possibly
            // empty) menu be shown.
            if (NetworkUtils.isConnected(this) && getQuantityPreferences() > 1) {
                menuInflater.inflate(R.menu.home_menu, menu)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.item_clear -> {
                viewModel.clearFilter()
                logCustomEvent("home_options", mapOf("selected_item" to "clear"))
                true
            }
            R.id.item_filter -> {
                val filterFeedFragment = FilterFeedsDialogFragment()
                filterFeedFragment.selectedItems = selectedFilters

                filterFeedFragment.show(supportFragmentManager, "filter_feeds")

                logCustomEvent("home_options", mapOf("selected_item" to "filter"))

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDialogFilterPositiveClick(
        choices: Array<String>,
        selectedItems: java.util.ArrayList<Int>
    ) {
        // selectedItems holds indexes into choices. An index outside choices adds an empty string
        // instead of throwing. For example, choices A, B, C with selectedItems 2 and 5 give the
        // list C and "", which is logged as "C|".
        selectedFilters.clear()

        for (i in selectedItems) {
            val value = choices.getOrNull(i) ?: ""
            selectedFilters.add(value)
        }

        viewModel.filter(selectedFilters)

        logCustomEvent("filter_positive", mapOf<String, String>("filter" to selectedFilters.joinToString("|")))
    }

    override fun onDialogFilterNegativeClick() {
        super.onDialogFilterNegativeClick()
        logCustomEvent("filter_negative")
    }

    override fun onDialogPositiveClick(name: String, arenaID: String) {
        super.onDialogPositiveClick(name, arenaID)

        // Only the item at adapter position 0 is rebound after the user info changes; the rest of
        // the list is left as it is.
        adapter?.notifyItemChanged(0)
        logCustomEvent("change_userinfo_positive")
    }

    override fun onDialogNegativeClick() {
        super.onDialogNegativeClick()
        logCustomEvent("change_userinfo_negative")
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.home_recycler_view).layoutManager = LinearLayoutManager(this)
    }

    private fun configureObservables() {
        // Each true emission builds a brand new adapter from a mutable snapshot of
        // viewModel.getData() and attaches it. validateNeedsToShowPreview runs on every emission,
        // even false ones.
        viewModel.feedsAdded.observe(this, {
            if (it == true) {
                val items = viewModel.getData().toMutableList<IHomeItems?>()
                adapter = HomeAdapter(this, items, object : HomeAdapter.HomeAdapterListener {
                    override fun onItemClick(item: IHomeItems) {
                        when (item) {
                            is FeedHome -> {
                                val feed = item.feed
                                viewModel.updateFeedCount(feed)

                                // getIndex can return null, and in that case the event is logged
                                // without an index parameter.
                                val index = viewModel.getIndex(feed)
                                if (index != null) {
                                    logCustomEvent("feed_selected", mapOf<String, String>("index" to index.toString()))
                                } else {
                                    logCustomEvent("feed_selected")
                                }

                                // Opens the feed's url with ACTION_VIEW, leaving the choice of
                                // handling app to the system.
                                val intent = Intent(Intent.ACTION_VIEW).apply {
                                    data = Uri.parse(feed.url)
                                }
                                startActivity(intent)
                            }
                        }
                    }

                    override fun onBannerClick(banner: Banner) {
                        viewModel.updateBannerCount(banner)
                        openUrl(banner.url)
                    }

                    override fun onShareItem(feed: Feed) {
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(
                                Intent.EXTRA_TEXT,
                                feed.title + "\n\n" + feed.url
                            )
                            type = "text/plain"
                        }

                        val shareIntent = Intent.createChooser(
                            sendIntent,
                            getString(R.string.share_title)
                        )
                        startActivity(shareIntent)
                    }

                    // isCard true always logs the card event, whatever the position. When isCard
                    // is false, position 0 logs the preview event and any other position logs the
                    // full spoiler event.
                    override fun onSpoilerItemClick(isCard: Boolean, position: Int) {
                        var category = ""
                        if (!isCard) {
                            if (position == 0) {
                                category = "home_preview_card"
                            } else {
                                category = "home_spoiler_full_selected"
                            }
                        } else {
                            category = "home_spoiler_card_selected"
                        }
                        logCustomEvent(category)
                    }
                })
                findViewById<RecyclerView>(R.id.home_recycler_view).adapter = adapter
                adapter?.notifyDataSetChanged()

                AppRate.showRateDialogIfMeetsConditions(this)
            }
            viewModel.validateNeedsToShowPreview()
        })

        // Replaces the list inside the existing adapter. If feedsAdded has not yet created an
        // adapter, nothing is redrawn, but loading is still cleared so paging can ask again.
        viewModel.feedsUpdated.observe(this, {
            if (it == true) {
                adapter?.updateList(viewModel.getData().toMutableList())
                adapter?.notifyDataSetChanged()
                loading = false
            }
        })

        viewModel.feedsFiltered.observe(this, {
            if (it == true) {
                // Same refresh as feedsUpdated. The scroll to position 0 below keeps the user from
                // staying deep in a list whose contents were just replaced.
                adapter?.updateList(viewModel.getData().toMutableList())
                adapter?.notifyDataSetChanged()
                loading = false

                //Scroll para cima ao filtrar
                findViewById<RecyclerView>(R.id.home_recycler_view).layoutManager?.scrollToPosition(0)
            }
        })

        // A null message is shown as an empty dialog body rather than skipped.
        viewModel.homeErrorMessage.observe(this, Observer { message ->
            DialogUtils.showOkDialog(this, message ?: "", getString(R.string.title_ops))
        })

        // The !! throws if the view model ever posts a null version.
        viewModel.appLastVersion.observe(this, { lastVersion ->
            validateAppVersion(lastVersion!!)
        })

        viewModel.showPreview.observe(this, Observer { show ->
            if (show!!) {
                startActivity(Intent(this, PreviewActivity::class.java))
            }
        })

        // A null value counts as true, so the progress dialog stays visible.
        viewModel.loadingVisibility.observe(this,{
            setProgressDialogStatus(it ?: true)
        })

        findViewById<RecyclerView>(R.id.home_recycler_view).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                (recyclerView.layoutManager as LinearLayoutManager?)?.let { layoutManager ->
                    if (!loading) {
                        // Loads more when the last visible position is within five items of the
                        // end. For example, with 20 items and the last visible item at 15, 20 <=
                        // 20 starts a load. showLoading runs before the request so the adapter can
                        // show its loading row.
                        if (layoutManager.itemCount <= (layoutManager.findLastVisibleItemPosition() + 5)) {
                            adapter?.showLoading()
                            loading = true
                            viewModel.loadMoreItems(
                                isFiltering = false,
                                isLoading = false
                            )
                        }
                    }
                }
            }
        })
    }

    fun openSelectPicture(view: View) {
        photoUtils?.showPhotoChoice()
        logCustomEvent("photo_show_options")
    }

    /**
     * Handles two result shapes. An intent carrying a content Uri has its full image decoded and
     * corrected for EXIF orientation. Otherwise a Bitmap stored in the extras under "data" is
     * saved exactly as received.
     */
    override fun onPhoto(data: Intent) {
        if (data.data != null) {
            val selectedImage: Uri = data.data!!
            var bm = baseContext.contentResolver.openInputStream(selectedImage).use {
                BitmapFactory.decodeStream(it)
            }

            // EXIF is read only when a file path can be resolved; when it cannot, the decoded
            // bitmap is saved without rotation. Orientation values other than 90, 180 and 270,
            // such as normal, undefined or flipped, leave the bitmap unchanged.
            val path = RealPathUtils.getRealPath(this, selectedImage)
            if (path != null) {
                val ei = androidx.exifinterface.media.ExifInterface(path)
                val orientation: Int = ei.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_UNDEFINED
                )

                when (orientation) {
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> {
                        bm = rotateImage(bm, 90f)
                    }
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> {
                        bm = rotateImage(bm, 180f)
                    }
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> {
                        bm = rotateImage(bm, 270f)
                    }
                }
            }
            persistPhoto(bm)
        } else if (data.extras?.get("data") != null) {
            persistPhoto(data.extras?.get("data") as Bitmap)
        }
    }

    /**
     * Builds a new bitmap through a rotation matrix with filtering on. Rotations of 90 and 270
     * swap the dimensions, so a 4000x3000 source becomes 3000x4000.
     */
    private fun rotateImage(source: Bitmap, angle: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(angle);
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Saves the file as "profile_" plus the user id, and stores its path under
     * "userProfilePicturePath_" plus the same id. Afterwards the header menu is rebuilt and
     * adapter position 0 is rebound, so both can show the new photo.
     */
    private fun persistPhoto(photo: Bitmap) {
        val userId = UserPreferencesUtils(this.applicationContext).getString(UserConfiguration.USER_ID.value)
        val photoFileName = "profile_$userId"
        val photoPath = ImageStorageUtils.saveToInternalStorage(this.applicationContext, photoFileName, photo)

        val userPreferenceUtils = UserPreferencesUtils(this.applicationContext)
        userPreferenceUtils.savePreference("userProfilePicturePath_$userId", photoPath)

        configureHeaderMenu()

        adapter?.notifyItemChanged(0)

        logCustomEvent("photo_updated")
    }

    /**
     * The rating dialog becomes eligible after 7 days from install and 15 launches, and it reminds
     * again 2 days after a "later" choice. monitor() records the launch; the dialog itself is
     * requested from the feedsAdded observer.
     */
    private fun configureRate() {
        AppRate.with(ContextThemeWrapper(this, R.style.AlertDialogTheme))
            .setTitle("PelriVo")
            .setMessage(getString(R.string.rate_message))
            .setInstallDays(7)
            .setLaunchTimes(15)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .monitor()
    }

    /**
     * Compares the fixed local version string with the one reported by the view model. For
     * example, a reported "1.10.0" is higher than "1.9.1", so the dialog appears. Its update
     * action opens the app's store page, and its other action does nothing.
     */
    private fun validateAppVersion(lastVersion: String) {
        val appVersion = "1.9.1"

        val currentVersion = Version(appVersion)

        if (currentVersion.isLowerThan(lastVersion)) {
            val text =
                getString(R.string.message_update_version)
            val title =
                getString(R.string.title_update_version)
            DialogUtils.showUpdateDialog(this, text, title, {
                val marketIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=br.com.pelrivo")
                )
                startActivity(marketIntent)
            }) { }
        }
    }

    /**
     * Counts how many of the six feed source flags are enabled in user preferences, giving a
     * result from 0 to 6. onCreateOptionsMenu uses this count to decide whether to show the filter
     * menu.
     */
    private fun getQuantityPreferences() : Int{
        val preferences = UserPreferencesUtils(this.applicationContext)
        var quantityPreferences = 0
        if (preferences.getBoolean(FeedFilterConfiguration.LIGAMAGIC.value)) {
            quantityPreferences++
        }
        if (preferences.getBoolean(FeedFilterConfiguration.CHANNEL_FIREBALL.value)) {
            quantityPreferences++
        }
        if (preferences.getBoolean(FeedFilterConfiguration.SCG.value)) {
            quantityPreferences++
        }
        if (preferences.getBoolean(FeedFilterConfiguration.MTG_GOLDFISH.value)) {
            quantityPreferences++
        }
        if (preferences.getBoolean(FeedFilterConfiguration.CARDS_REALM.value)) {
            quantityPreferences++
        }
        if (preferences.getBoolean(FeedFilterConfiguration.MYP.value)) {
            quantityPreferences++
        }

        return quantityPreferences
    }
}
