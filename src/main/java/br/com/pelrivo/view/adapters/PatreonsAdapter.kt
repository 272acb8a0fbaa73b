/*
 * Shows a list of Patreon entries in a RecyclerView, one row per entry with the entry's name as
 * its only text. onCreateViewHolder inflates a row and wraps it in ItemViewHolder, and
 * onBindViewHolder fills that holder from the entry at the bound position. The adapter keeps the
 * mutable list it was given, and updateList swaps that list's contents in place.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Patreon

class PatreonsAdapter(val context: Context, private val dataSource: MutableList<Patreon>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because ItemViewHolder is the only holder type onCreateViewHolder
        // creates.
        val itemViewHolder = holder as ItemViewHolder
        itemViewHolder.bind(dataSource[position])
    }

    /**
     * Clears and refills the constructor's list object, so the caller's list changes too;
     * notifyDataSetChanged then rebinds every visible row.
     */
    fun updateList(data: List<Patreon>){
        this.dataSource.clear()
        this.dataSource.addAll(data)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.list_item_rule_item, parent, false)
        return ItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }


    class ItemViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        /**
         * The view is looked up once per holder, so each bind only sets the text.
         */
        private var itemTextView: TextView = itemView.findViewById(R.id.itemTextView)


        fun bind(patreon: Patreon){
            itemTextView.text = patreon.name

        }
    }

}
