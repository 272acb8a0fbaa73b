/*
 * Feeds an AdapterView with planeswalker backgrounds, each row showing a name, a thumbnail and a
 * patreon overlay. getView reuses recycled rows through a ViewHolder kept in the view's tag. For
 * each row it sets the name and builds a drawable name from the background's key. It then has
 * Picasso load that drawable over a placeholder and shows the overlay only when the background
 * cannot be chosen.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.PlaneswalkerBackground

import com.squareup.picasso.Picasso

class PlaneswalkerBackgroundsAdapter(private val context: Context, private val dataSource: List<PlaneswalkerBackground>): BaseAdapter() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Any {
        return dataSource[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: ViewHolder

        // Only a fresh row pays for inflation and findViewById; a recycled row gets its holder
        // back from its tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_backgrounds, parent, false)
            holder = ViewHolder()
            holder.planeswalkerNameTextView = view.findViewById<TextView>(R.id.planewalker_name_textview)
            holder.backgroundImageView = view.findViewById<ImageView>(R.id.background_image_view)
            holder.patreonFrameLayout = view.findViewById<FrameLayout>(R.id.patreonFrameLayout)
            holder.patreonTextView = view.findViewById<TextView>(R.id.patreonTextView)
            // Storing the holder here is what lets the else branch cast the tag back to
            // ViewHolder.
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // getItem returns Any, so the element is cast back to its real type.
        val backgrounds= getItem(position) as PlaneswalkerBackground

        holder.planeswalkerNameTextView.text = backgrounds.getName()

        // Thumbnail drawable is looked up by the background key
        val imageName = backgrounds.key + "_thumb"
        // For key "abc" this looks up drawable "abc_thumb"; getIdentifier returns 0 when no
        // drawable has that name.
        val imageResource = context.resources.getIdentifier(
            imageName,
            "drawable",
            context.packageName
        )
        // Picasso shows mtg_logo until the image is ready and binds the load to this ImageView.
        Picasso.get()
            .load(imageResource)
            .placeholder(R.drawable.mtg_logo)
            .into(holder.backgroundImageView)

        // Both branches set visibility explicitly because a recycled row still carries the overlay
        // state of the item it showed before.
        if(backgrounds.canChoose){
            holder.patreonFrameLayout.visibility = View.GONE
            holder.patreonTextView.visibility = View.GONE
        } else {
            holder.patreonFrameLayout.visibility = View.VISIBLE
            holder.patreonTextView.visibility = View.VISIBLE
        }
        return view
    }
    /**
     * The lateinit fields are assigned in the inflate branch before any read.
     */
    private class ViewHolder {
        lateinit var backgroundImageView: ImageView
        lateinit var planeswalkerNameTextView: TextView
        lateinit var patreonFrameLayout: FrameLayout
        lateinit var patreonTextView: TextView
    }

}
