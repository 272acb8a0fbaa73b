/*
 * Gives the map a custom info window that shows a marker's title and snippet.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import br.com.pelrivo.R

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

/**
 * Classe que define as configurações da InfoWindow no mapa.
 */
class CustomInfoWindowAdapter(context: Context) : GoogleMap.InfoWindowAdapter {

    private var inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Because this returns a view, the map uses it as the whole window, frame included, and does
     * not ask getInfoContents, which returns null. A new view is inflated on each call, with no
     * parent.
     */
    override fun getInfoWindow(marker: Marker): View {
        val view = inflater.inflate(R.layout.layout_info_window, null)
        val titleTextView = view.findViewById<TextView>(R.id.titleTextView)
        val snippetTextView = view.findViewById<TextView>(R.id.snippetTextView)

        titleTextView.text = marker.title
        snippetTextView.text = marker.snippet

        return view
    }

    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
