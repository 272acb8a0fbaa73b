/*
 * Shows Event records in a RecyclerView, one card per event, and reports taps to the caller
 * through EventAdapterListener. The adapter keeps the list reference it was given and refills it
 * in place through updateList. Each bind reads the event at the bound position from that list.
 * EventViewHolder looks up its card views once, then rewrites every view on each bind. The
 * isOthers flag applies to all rows alike and decides whether the format label is shown.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Event
import java.util.Locale

class EventAdapter(private val context: Context, private val dataSource: MutableList<Event>,
                   private val listener: EventAdapterListener,
                     private val isOthers: Boolean) : RecyclerView.Adapter<EventAdapter.EventViewHolder>() {

    private val inflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Clears and refills the same list object the caller passed in, so the caller's list changes
     * too; notifyDataSetChanged then redraws every row with no per-item animation.
     */
    fun updateList(events: List<Event>) {
        dataSource.clear()
        dataSource.addAll(events)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val cardView = inflater.inflate(R.layout.list_item_event, parent, false)
        cardView.setOnClickListener {
        }

        return EventViewHolder(context, cardView)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(dataSource[position], listener, isOthers)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class EventViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val eventNameTextView: TextView =
            itemView.findViewById(R.id.eventNameTextView)
        private val eventDateTextView: TextView =
            itemView.findViewById(R.id.eventDateTextView)
        private val eventFormatTextView: TextView =
            itemView.findViewById(R.id.eventFormatTextView)
        private val oneStarsLinearLayout =
            itemView.findViewById<LinearLayout>(R.id.oneStarsLinearLayout)
        private val twoStarsLinearLayout =
            itemView.findViewById<LinearLayout>(R.id.twoStarsLinearLayout)
        private val threeStarsLinearLayout =
            itemView.findViewById<LinearLayout>(R.id.threeStarsLinearLayout)

        fun bind(event: Event, listener: EventAdapterListener, isOthers: Boolean) {
            eventNameTextView.text = event.name
            // A count of zero or less shows only the date; for example, 8 players and date D gives
            // "8 players - D".
            if(event.quantityPlayers > 0) {
                eventDateTextView.text = event.quantityPlayers.toString() + " players - " + event.date
            } else {
                eventDateTextView.text = event.date
            }
            if(isOthers) {
                eventFormatTextView.visibility = View.VISIBLE
                // Uppercasing follows the device locale.
                eventFormatTextView.text = event.format.uppercase(Locale.getDefault())
            } else {
                eventFormatTextView.visibility = View.GONE
            }

            // All three star rows are hidden first because a recycled card may still show the
            // previous event's rating; a popularity outside 1 to 3 leaves all of them hidden.
            oneStarsLinearLayout.visibility = View.GONE
            twoStarsLinearLayout.visibility = View.GONE
            threeStarsLinearLayout.visibility = View.GONE
            when(event.popularity) {
                1 -> {
                    oneStarsLinearLayout.visibility = View.VISIBLE
                }
                2 -> {
                    twoStarsLinearLayout.visibility = View.VISIBLE
                }
                3 -> {
                    threeStarsLinearLayout.visibility = View.VISIBLE
                }
            }

            // The listener is set again on every bind so that a recycled card reports the event it
            // shows now, not the one it first held.
            itemView.setOnClickListener {
                listener.onItemClick(event)
            }
        }
    }

    interface EventAdapterListener {
        fun onItemClick(item: Event)
    }

}
