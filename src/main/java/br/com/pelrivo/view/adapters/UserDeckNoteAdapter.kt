/*
 * Lists a deck's notes with their title and text, and reports taps to a listener. Tapping a row
 * passes its index and note; tapping the trash icon passes only the index. The adapter only reads
 * dataSource, so any change to the notes, such as a removal, is left to the listener.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckNote

class UserDeckNoteAdapter(private val context: Context, private val dataSource: List<UserDeckNote>, private val listener: UserDeckNoteAdapter.OnItemClickListener) : RecyclerView.Adapter<UserDeckNoteAdapter.UserDeckNoteViewHolder>() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserDeckNoteViewHolder {
        val view = inflater.inflate(R.layout.list_item_user_deck_note, parent, false)
        view.setOnClickListener { }
        return UserDeckNoteViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: UserDeckNoteViewHolder, position: Int) {
        // The position is handed to the holder at bind time and captured by both click listeners.
        // The listener therefore gets the index the row had when it was last bound.
        holder.bind(dataSource[position], position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    class UserDeckNoteViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val noteTitle: TextView = itemView.findViewById(R.id.note_title)
        private val noteText: TextView = itemView.findViewById(R.id.note_text)
        private val trashImageView: ImageView = itemView.findViewById(R.id.trashImageView)

        fun bind(note: UserDeckNote, index: Int, listener: UserDeckNoteAdapter.OnItemClickListener) {
            noteTitle.text = note.title
            noteText.text = note.note

            trashImageView.setOnClickListener {
                listener.onItemRemove(index)
            }

            // Replaces the empty row listener set in onCreateViewHolder, so a tap anywhere on the
            // row is reported.
            itemView.setOnClickListener {
                listener.onItemClick(index, note)
            }

        }
    }

    interface OnItemClickListener {
        fun onItemClick(index: Int, item: UserDeckNote)
        fun onItemRemove(index: Int)
    }

}
