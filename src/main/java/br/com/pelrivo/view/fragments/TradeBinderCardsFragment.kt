/*
 * Lists a trade binder's cards for one card location, while the host activity owns the data and
 * every change made to it. onAttach binds the host as listener, and onCreateView inflates the
 * layout and calls setupRecycler. setupRecycler builds a TradeBinderAdapter from the host's binder
 * and location. The adapter's remove and update events are passed on to the host, and after a
 * confirmed removal or an update the fragment asks the adapter to rebind every row.
 */
package br.com.pelrivo.view.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.TradeBinder
import br.com.pelrivo.model.firebase.TradeBinderCard
import br.com.pelrivo.view.adapters.TradeBinderAdapter

class TradeBinderCardsFragment: Fragment() {

    /**
     * Set in onAttach before onCreateView runs, so setupRecycler and the adapter callbacks can use
     * it directly.
     */
    private lateinit var listener: TradeBinderFragmentListener
    /**
     * The callbacks below read the adapter through this field. It is assigned as soon as the
     * constructor returns, which is before any row event can fire, so their null-safe calls reach
     * the adapter.
     */
    private var adapter: TradeBinderAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // Fails at attach time with a message naming the context if the host does not
            // implement the interface.
            listener = context as TradeBinderFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement TradeBinderFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentView = inflater.inflate(R.layout.fragment_trade_binder_list, container, false)

        setupRecycler(fragmentView)

        return fragmentView
    }

    private fun setupRecycler(fragmentView: View){
        val recyclerView = fragmentView.findViewById<RecyclerView>(R.id.trade_binder_cards_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        val dividerDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)

        // Dividers are added only when the drawable resolves.
        ContextCompat.getDrawable(
            this.requireContext(),
            R.drawable.horizontal_divider
        )?.let {
            dividerDecoration.setDrawable(it)
            recyclerView.addItemDecoration(dividerDecoration)
        }

        // Data source and card location are read once, when the view is created.
        adapter = TradeBinderAdapter(
            this.requireContext(),
            listener.getDataSource(),
            listener.getCardLocation(),
            object : TradeBinderAdapter.TradeBinderAdapterListener {
                // The card location is dropped here, because the host's onItemAskToRemove takes
                // only the index.
                override fun onItemAskToRemove(index: Int, cardLocation: TradeBinderCard.CardLocation) {
                    listener.onItemAskToRemove(index)
                }

                override fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation) {
                    // The host acts first, and only then are all rows rebound, so the redraw
                    // follows the host's change.
                    listener.onItemRemovePositive(index, cardLocation)
                    adapter?.notifyDataSetChanged()
                }

                // A cancelled removal is only passed on, and no redraw is requested.
                override fun onItemRemoveNegative() {
                    listener.onItemRemoveNegative()
                }

                override fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation) {
                    listener.onItemUpdate(card, index, cardLocation)
                    adapter?.notifyDataSetChanged()
                }
            }
        )

        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * The host must implement this: it supplies the binder and location, and it handles removal
     * and update events by index.
     */
    interface TradeBinderFragmentListener {
        fun getDataSource() : TradeBinder
        fun getCardLocation() : TradeBinderCard.CardLocation
        fun onItemAskToRemove(index: Int)
        fun onItemRemovePositive(index: Int, cardLocation: TradeBinderCard.CardLocation)
        fun onItemRemoveNegative()
        fun onItemUpdate(card: TradeBinderCard, index: Int, cardLocation: TradeBinderCard.CardLocation)
    }
}
