/*
 * Shows Topic, RuleGroup, Rule, Glossary and GlossaryItem entries together in a single
 * RecyclerView list. getItemViewType takes each item's own type value. onCreateViewHolder inflates
 * the two-line glossary row only for TYPE_GLOSSARY_ITEM, and the one-line row for every other
 * type. onBindViewHolder then chooses the holder and the bind overload from the item's runtime
 * class. Rows report clicks with the item itself, so the listener decides what happens next. The
 * list belongs to the caller, and updateList refills it in place.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.Glossary
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.GlossaryItem
import br.com.pelrivo.model.rest.Rule
import br.com.pelrivo.model.rest.RuleGroup
import br.com.pelrivo.model.rest.Topic

class CompetitiveRulesAdapter(val context: Context,
                              private val dataSource: MutableList<ICompetitiveRulesItems?>,
                              private val listener: CompetitiveRulesAdapterListener)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    interface CompetitiveRulesAdapterListener {
        fun onItemClick(item: ICompetitiveRulesItems)
    }

    /**
     * Replaces the contents of the list shared with the caller; the list object itself stays the
     * same.
     */
    fun updateList(data: List<ICompetitiveRulesItems?>) {
        dataSource.clear()
        dataSource.addAll(data)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder?

        if (viewType == ICompetitiveRulesItems.TYPE_GLOSSARY_ITEM) {
            val view = inflater.inflate(R.layout.list_item_glossary_item, parent, false)
            viewHolder = GlossaryItemViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.list_item_rule_item, parent, false)
            viewHolder = ItemViewHolder(view)
        }

        return viewHolder!!
    }

    /**
     * A null entry maps to view type 0, which onCreateViewHolder treats as a one-line row, like
     * any type other than TYPE_GLOSSARY_ITEM.
     */
    override fun getItemViewType(position: Int): Int {
        val item = dataSource[position]
        return item?.type ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSource[position]

        item?.let {
            // The class checks must match the type values. If a GlossaryItem did not report
            // TYPE_GLOSSARY_ITEM, or another item did report it, the row would get a holder of the
            // wrong class and the cast would throw ClassCastException.
            if (item is GlossaryItem) {
                val viewHolder = holder as GlossaryItemViewHolder
                viewHolder.bind(item, listener)
            } else {
                val viewHolder = holder as ItemViewHolder
                // An item of any other class matches no branch, and the row keeps its earlier text
                // and click listener.
                if (item is Topic) {
                    viewHolder.bind(item, listener)
                } else if (item is Glossary) {
                    viewHolder.bind(item, listener)
                } else if (item is RuleGroup) {
                    viewHolder.bind(item, listener)
                } else if (item is Rule) {
                    viewHolder.bind(item, listener)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var itemTextView: TextView = itemView.findViewById(R.id.itemTextView)

        /**
         * Topic, RuleGroup and Rule rows read "id - text"; for example, id 3 with title Tournament
         * gives "3 - Tournament". Glossary rows show only the title.
         */
        fun bind(item: Topic, listener: CompetitiveRulesAdapterListener) {
            itemTextView.text = "${item.id} - ${item.title}"
            itemView.setOnClickListener { listener.onItemClick(item) }
        }

        fun bind(item: RuleGroup, listener: CompetitiveRulesAdapterListener) {
            itemTextView.text = "${item.id} - ${item.title}"
            itemView.setOnClickListener { listener.onItemClick(item) }
        }

        fun bind(item: Glossary, listener: CompetitiveRulesAdapterListener) {
            itemTextView.text = item.title
            itemView.setOnClickListener { listener.onItemClick(item) }
        }

        fun bind(item: Rule, listener: CompetitiveRulesAdapterListener) {
            itemTextView.text = "${item.id} - ${item.value}"
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }

    class GlossaryItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private var itemTextView: TextView = itemView.findViewById(R.id.itemTextView)
        private var descriptionTextView: TextView = itemView.findViewById(R.id.descriptionTextView)

        fun bind(item: GlossaryItem, listener: CompetitiveRulesAdapterListener) {
            itemTextView.text = item.name
            descriptionTextView.text = item.description
            itemView.setOnClickListener { listener.onItemClick(item) }
        }
    }
}
