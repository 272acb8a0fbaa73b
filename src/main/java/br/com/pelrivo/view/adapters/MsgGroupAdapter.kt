/*
 * Lists message groups, showing each group's name, language, review status and app icon. A trash
 * icon appears only on groups owned by the signed-in user. The adapter passes each row its group,
 * its position and the shared listener. The holder turns row taps and trash taps into the two
 * listener callbacks. updateList replaces the list in place and rebinds all rows.
 */
package br.com.pelrivo.view.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

class MsgGroupAdapter(
    private val context: Context,
    private val dataSource: MutableList<MsgGroup>,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<MsgGroupAdapter.MsgGroupViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Keeps the Context so that bind can read resource arrays, strings and user preferences.
     */
    class MsgGroupViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val msgGroupIcon: ImageView = itemView.findViewById(R.id.msgGroupIcon)
        private val msgGroupName: TextView = itemView.findViewById(R.id.msgGroupName)
        private val msgGroupLanguage: TextView = itemView.findViewById(R.id.msgGroupLanguage)
        private val trashImageView: ImageView = itemView.findViewById(R.id.trashImageView)

        @SuppressLint("SetTextI18n")
        fun bind(msgGroup: MsgGroup, index: Int, listener: OnItemClickListener) {
            msgGroupName.text = msgGroup.name

            val languagesNameArray = context.resources.getStringArray(R.array.msg_group_languages)
            val languagesIdArray = context.resources.getStringArray(R.array.search_engine_languages_id)
            // Maps a language id to its display name by index, so the two arrays must list
            // languages in the same order. For example, an id at index 2 takes the name at index
            // 2. An unknown id gives -1, getOrNull returns null and the name becomes empty.
            val position = languagesIdArray.indexOf(msgGroup.language)
            var languageName = languagesNameArray.getOrNull(position) ?: ""

            // Any status other than "active" appends " - " plus a text. Only "pending" and
            // "rejected" have one, so any other status appends just " - ".
            if (msgGroup.status != "active") {
                var status = ""
                when {
                    msgGroup.status == "pending" -> {
                        status = context.getString(R.string.msggroup_status_pending)
                    }
                    msgGroup.status == "rejected" -> {
                        status = context.getString(R.string.msggroup_status_rejected)
                    }
                }
                languageName += " - $status"
            }

            msgGroupLanguage.text = languageName

            // If neither word is in the url, the icon is not set here and keeps what the view last
            // showed.
            when {
                // The match ignores case, so "WhatsApp" links get the WhatsApp icon.
                msgGroup.url.toLowerCase().contains("whatsapp") -> {
                    msgGroupIcon.setImageResource(R.drawable.ic_whatsapp)
                }
                msgGroup.url.toLowerCase().contains("telegram") -> {
                    msgGroupIcon.setImageResource(R.drawable.ic_telegram)
                }
            }

            // Reads the stored user id on every bind. The trash icon shows only when it equals the
            // group's owner.
            val userPreferencesUtils = UserPreferencesUtils(context)
            val userId = userPreferencesUtils.getString(UserConfiguration.USER_ID.value)
            if (userId == msgGroup.owner) {
                trashImageView.visibility = View.VISIBLE
                trashImageView.setOnClickListener {
                    listener.onRemoveItemClick(msgGroup, index)
                }
            } else {
                trashImageView.visibility = View.GONE
                // Replacing the listener means a recycled row cannot keep a remove handler from a
                // group owned by the user.
                trashImageView.setOnClickListener {
                    // Do Nothing
                }
            }

            // index is the adapter position at bind time, passed back unchanged to the listener.
            itemView.setOnClickListener {
                listener.onItemClick(msgGroup, index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgGroupViewHolder {
        val view = inflater.inflate(R.layout.list_item_msggroup, parent, false)
        return MsgGroupViewHolder(context, view)
    }

    override fun onBindViewHolder(holder: MsgGroupViewHolder, position: Int) {
        val msgGroup = dataSource[position]
        holder.bind(msgGroup, position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    fun updateList(msgGroups: List<MsgGroup>) {
        dataSource.clear()
        dataSource.addAll(msgGroups)
        notifyDataSetChanged()
    }

    /**
     * One callback for a tap on the row and one for the trash icon, each given the group and its
     * position.
     */
    interface OnItemClickListener {
        fun onItemClick(item: MsgGroup, index: Int)
        fun onRemoveItemClick(item: MsgGroup, index: Int)
    }
}
