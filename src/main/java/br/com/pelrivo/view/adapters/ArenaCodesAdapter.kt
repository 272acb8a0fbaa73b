/*
 * Shows a list of arena codes in a RecyclerView, one row per ArenaCode, with the code struck
 * through unless its status is exactly "active". Rows are read straight from the caller's mutable
 * list, which updateList refills in place. Each bound row sends clicks to the listener with the
 * item and its position at bind time.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.ArenaCode

class ArenaCodesAdapter(val context: Context, private val dataSource: MutableList<ArenaCode>, private val listener: OnItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    interface OnItemClickListener {
        fun onItemClick(item: ArenaCode, index: Int)
    }

    /**
     * Clears and refills the same list object the adapter was built with, so the adapter and the
     * caller keep sharing one list.
     */
    fun updateList(data: List<ArenaCode>) {
        dataSource.clear()
        dataSource.addAll(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.list_item_arena_code, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ItemViewHolder
        viewHolder.bind(dataSource[position], position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }
    
    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var codeTextView: TextView = itemView.findViewById(R.id.codeTextView)
        private var descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)

        fun bind(item: ArenaCode, index: Int, listener: OnItemClickListener) {
            codeTextView.text = item.code
            descriptionTextView.text = item.description

            // Both branches are needed because recycled views keep their earlier paint flags. A
            // status of "inactive", or any value other than "active", sets strike-through.
            // "active" clears only that bit and leaves the other flags as they were.
            if(item.status != "active") {
                codeTextView.paintFlags = codeTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            } else {
                codeTextView.paintFlags = codeTextView.paintFlags and (Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }

            itemView.setOnClickListener { listener.onItemClick(item, index) }
        }
    }

}
