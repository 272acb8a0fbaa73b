/*
 * Feeds an AdapterView with strings, one title text per row. getView inflates a row only when no
 * recycled view is offered. It stores a ViewHolder in the view's tag so later reuse skips the
 * findViewById lookup. The data list is read-only here, and each row's id is simply its position.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import br.com.pelrivo.R

class SimpleTextAdapter(context: Context, private val dataSource: List<String>) : BaseAdapter() {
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

        // A null convertView means there is no row to recycle, so a new one is inflated and its
        // holder attached.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_basic_text, parent, false)
            holder = ViewHolder()
            holder.titleTextView = view.findViewById<TextView>(R.id.title_textview)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // Elements are already strings; the cast only undoes getItem's Any return type.
        val item = getItem(position) as String
        holder.titleTextView.text = item
        return view
    }
    private class ViewHolder {
        lateinit var titleTextView: TextView
    }
}
