/*
 * Lists partners, with a logo loaded from a url and the partner's name, type and description. The
 * holder binds each row and routes a tap to the listener with the partner and its position.
 * updateList refills the given list in place and redraws all rows.
 */
package br.com.pelrivo.view.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Partner

import com.squareup.picasso.Picasso

class PartnerAdapter(
    context: Context,
    private val dataSource: MutableList<Partner>,
    private val listener: OnItemClickListener
) :
    RecyclerView.Adapter<PartnerAdapter.PartnerViewHolder>() {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    class PartnerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val logoImageView: ImageView = itemView.findViewById(R.id.partnerLogoImageView)
        private val nameTextView: TextView = itemView.findViewById(R.id.partnerNameTextView)
        private val typeTextView: TextView = itemView.findViewById(R.id.partnerTypeTextView)
        private val bannerTextView: TextView = itemView.findViewById(R.id.partnerBannerTextView)

        @SuppressLint("SetTextI18n")
        fun bind(partner: Partner, index: Int, listener: OnItemClickListener) {
            // Picasso loads a valid url into the view. Otherwise the view is cancelled and
            // cleared, so a recycled row shows no earlier partner's logo and no late load lands in
            // it.
            if (URLUtil.isValidUrl(partner.logoURL)) {
                Picasso.get()
                    .load(partner.logoURL)
                    .into(logoImageView)
            } else {
                Picasso.get().cancelRequest(logoImageView)
                logoImageView.setImageDrawable(null)
            }

            nameTextView.text = partner.name
            // The banner view shows the partner's description.
            bannerTextView.text = partner.description
            typeTextView.text = partner.type

            // This listener replaces the empty one set in onCreateViewHolder, since itemView is
            // the same view.
            itemView.setOnClickListener {
                listener.onItemClick(partner, index)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PartnerViewHolder {
        val view = inflater.inflate(R.layout.list_item_partner, parent, false)
        // Placeholder only: bind always sets the real listener before the row is shown.
        view.setOnClickListener {
            // Nenhuma ação ao clicar no item
        }
        return PartnerViewHolder(view)
    }

    override fun onBindViewHolder(holder: PartnerViewHolder, position: Int) {
        val partner = dataSource[position]
        holder.bind(partner, position, listener)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    /**
     * Clears and refills the list in place, then rebinds every row so the click positions match
     * the new contents.
     */
    fun updateList(partners: List<Partner>) {
        dataSource.clear()
        dataSource.addAll(partners)
        notifyDataSetChanged()
    }

    interface OnItemClickListener {
        fun onItemClick(item: Partner, index: Int)
    }
}
