/*
 * Shows a list of strings in a RecyclerView, one text view per row. onCreateViewHolder narrows its
 * return type to QuantityViewHolder, so the cast in onBindViewHolder matches what is created. The
 * adapter owns a mutable list that updateList clears and refills before redrawing every row.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R

class QuantityAdapter(val context: Context, private val dataSource: MutableList<String>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuantityViewHolder {
        val view = inflater.inflate(R.layout.list_item_quantity, parent, false)
        return QuantityViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because QuantityViewHolder is the only holder this adapter creates.
        val itemViewHolder = holder as QuantityViewHolder
        itemViewHolder.bind(dataSource[position])
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun updateList(newList: List<String>) {
        // This mutates the same list object passed to the constructor, so the change is visible to
        // whoever holds it.
        dataSource.clear()
        dataSource.addAll(newList)
        notifyDataSetChanged()
    }
    class QuantityViewHolder(val context: Context, itemView: View): RecyclerView.ViewHolder(itemView){
        private var quantityTextView: TextView = itemView.findViewById(R.id.quantityTextView)

        fun bind(quantity: String){
            quantityTextView.text = quantity

        }
    }
}
