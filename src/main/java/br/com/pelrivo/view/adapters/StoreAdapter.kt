/*
 * Shows a list of Store records in a RecyclerView, one list_item_store row per entry.
 * onCreateViewHolder inflates a row and wraps it in a StoreViewHolder. onBindViewHolder hands that
 * holder the store at the position, the position and the listener, and bind fills the logo, name,
 * website and address and wires the row click. The adapter keeps the list object it was given, and
 * updateList rewrites that same object, so the caller sees the change too.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Store

import com.squareup.picasso.Picasso

class StoreAdapter (context: Context, private val dataSource: MutableList<Store>, private val listener: OnItemClickListener) : RecyclerView.Adapter<StoreAdapter.StoreViewHolder>() {

    /**
     * The context is used only here, to get the inflater for new rows.
     */
    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreViewHolder {
        val view = inflater.inflate(R.layout.list_item_store, parent, false)
        // Placeholder handler; bind replaces it with one that calls the listener.
        view.setOnClickListener {}
        return StoreViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        val store = this.dataSource[position]
        holder.bind(store, position, listener)
    }

    override fun getItemCount() = dataSource.size

    /**
     * Clears and refills the held list, then rebinds every row, so each row's captured index
     * matches the new contents. Passing the held list itself would empty it before addAll copies
     * it, leaving zero rows.
     */
    fun updateList(stores: List<Store>) {
        dataSource.clear()
        dataSource.addAll(stores)
        notifyDataSetChanged()
    }

    class StoreViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var logoImageView: ImageView = itemView.findViewById(R.id.storeLogoImageView)
        private var nameTextView: TextView = itemView.findViewById(R.id.storeNameTextView)
        private var addressTextView: TextView = itemView.findViewById(R.id.storeAddressTextView)
        private var urlTextView: TextView = itemView.findViewById(R.id.storeURLTextView)

        fun bind(store: Store, index:Int, listener: OnItemClickListener) {
            // Rows are recycled, so for a rejected URL any pending load is cancelled and the image
            // cleared; the previous store's logo cannot stay on this row.
            if (URLUtil.isValidUrl(store.logoURL)) {
                Picasso.get().load(store.logoURL).into(logoImageView)
            } else {
                Picasso.get().cancelRequest(logoImageView)
                logoImageView.setImageDrawable(null)
            }
            nameTextView.text = store.name
            urlTextView.text = store.websiteURL
            addressTextView.text = store.formattedAddress
            // Each bind sets a new handler that replaces the last one and captures this store and
            // its bind-time position.
            itemView.setOnClickListener {
                listener.onItemClick(store, index)
            }
        }
    }
    interface OnItemClickListener {
        fun onItemClick(item: Store, index:Int)
    }
}
