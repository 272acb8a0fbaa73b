/*
 * Lists notifications, each row showing a date, title and description as given, with no
 * formatting. Taps go back through the listener along with the row's position. updateList replaces
 * the contents of the shared list in place and redraws all rows.
 */
package br.com.pelrivo.view.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Notification

class NotificationAdapter(
    context: Context,
    private val dataSource: MutableList<Notification>,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Finds the three text views once per row, and bind only sets their text.
     */
    class NotificationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val notificationDate: TextView = itemView.findViewById(R.id.notificationDate)
        private val notificationTitle: TextView = itemView.findViewById(R.id.notificationTitle)
        private val notificationDescription: TextView = itemView.findViewById(R.id.notificationDescription)

        @SuppressLint("SetTextI18n")
        fun bind(notification: Notification, index: Int, listener: OnItemClickListener) {
            notificationDate.text = notification.date
            notificationTitle.text = notification.title
            notificationDescription.text = notification.description

            // Each bind replaces the previous click listener, so a recycled row reports its new
            // notification and position.
            itemView.setOnClickListener {
                listener.onItemClick(notification, index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder {
        val view = inflater.inflate(R.layout.list_item_notification, parent, false)
        return NotificationViewHolder(view)
    }

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        val notification = dataSource[position]
        holder.bind(notification, position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Mutates the list passed to the constructor, then rebinds every row so the stored positions
     * stay current.
     */
    fun updateList(notifications: List<Notification>) {
        dataSource.clear()
        dataSource.addAll(notifications)
        notifyDataSetChanged()
    }

    /**
     * Receives the tapped notification and the adapter position it was bound at.
     */
    interface OnItemClickListener {
        fun onItemClick(item: Notification, index: Int)
    }
}
