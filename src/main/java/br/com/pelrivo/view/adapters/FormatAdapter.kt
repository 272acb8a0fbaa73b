/*
 * Fills a list widget from a fixed list of Format records, with one row per format showing its
 * name over a background image. Rows are reused: getView inflates a row only when no recycled view
 * is offered, and it keeps the looked-up child views in a ViewHolder stored as the row's tag.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Format
import com.squareup.picasso.Picasso

class FormatAdapter(private val context: Context, private val dataSource: List<Format>) : BaseAdapter() {
    private class ViewHolder {
        lateinit var formatNameTextView: TextView
        lateinit var backgroundImageView: ImageView
    }

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dataSource.size
    }

    /**
     * The id is just the position, so ids do not stay with an item if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_format, parent, false)
            holder = ViewHolder()
            holder.formatNameTextView = view.findViewById(R.id.format_name_textview)
            holder.backgroundImageView = view.findViewById(R.id.format_backgroundimage)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        val format = getItem(position) as Format
        holder.formatNameTextView.text = format.name
        // Picasso loads format.image in the background and sets it on the ImageView when ready;
        // starting a new load into a reused ImageView drops the earlier request for it.
        Picasso.get().load(format.image).into(holder.backgroundImageView)
        return view
    }


}
