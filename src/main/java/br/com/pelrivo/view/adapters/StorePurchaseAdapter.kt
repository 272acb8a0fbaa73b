/*
 * Shows a list of StoresPurchase records in a RecyclerView, one list_item_store_purchase row per
 * entry with a logo and the store text. Rows are created in onCreateViewHolder and filled by the
 * holder's bind, which also sets the row click that reports the record and its position to the
 * listener. updateList rewrites the list object passed to the constructor in place and redraws all
 * rows.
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
import br.com.pelrivo.model.firebase.StoresPurchase

import com.squareup.picasso.Picasso

class StorePurchaseAdapter (context: Context, private val dataSource: MutableList<StoresPurchase>, private val listener: OnItemClickListener) : RecyclerView.Adapter<StorePurchaseAdapter.StoresPurchaseViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoresPurchaseViewHolder {
        val view = inflater.inflate(R.layout.list_item_store_purchase, parent, false)
        // Placeholder handler that bind replaces on every bind.
        view.setOnClickListener {}
        return StoresPurchaseViewHolder(view)
    }

    override fun onBindViewHolder(holder: StoresPurchaseViewHolder, position: Int) {
        val storesPurchase = this.dataSource[position]
        holder.bind(storesPurchase, position, listener)
    }

    override fun getItemCount() = dataSource.size

    /**
     * Passing the held list itself would clear it before addAll copies it, leaving zero rows.
     */
    fun updateList(stores: List<StoresPurchase>) {
        dataSource.clear()
        dataSource.addAll(stores)
        notifyDataSetChanged()
    }

    class StoresPurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private var logoImageView: ImageView = itemView.findViewById(R.id.storeLogoImageView)
        private var nameTextView: TextView = itemView.findViewById(R.id.storeNameTextView)

        fun bind(store: StoresPurchase, index: Int, listener: OnItemClickListener) {
            // When the logo URL is rejected, the pending load on this recycled view is cancelled
            // and the image emptied.
            if (URLUtil.isValidUrl(store.logo)) {
                Picasso.get().load(store.logo).into(logoImageView)
            } else {
                Picasso.get().cancelRequest(logoImageView)
                logoImageView.setImageDrawable(null)
            }
            nameTextView.text = store.store
            // The handler captures the position at bind time, which stays correct because
            // updateList rebinds every row.
            itemView.setOnClickListener {
                listener.onItemClick(store, index)
            }
        }
    }
    interface OnItemClickListener {
        fun onItemClick(item: StoresPurchase, index:Int)
    }
}
