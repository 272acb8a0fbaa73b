/*
 * Shows the cards of a user's deck, while the host activity supplies the deck and handles every
 * click, removal and update. onAttach binds the host as listener, and onCreateView inflates the
 * layout and calls setupRecycler. setupRecycler wraps the host's deck in a UserDecklistAdapter
 * whose events are passed straight to the host. After a confirmed removal or an update, the
 * fragment rebinds every row.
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
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.view.adapters.UserDecklistAdapter

class UserDeckFragment : Fragment() {

    /**
     * Set in onAttach, before onCreateView, so setupRecycler can use it without a check.
     */
    private lateinit var listener: UserDeckFragmentListener
    /**
     * The callbacks read the adapter through this field, which is already assigned by the time any
     * row event fires.
     */
    private var adapter: UserDecklistAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host without the interface fails here, at attach time, with a message naming the
            // context.
            listener = context as UserDeckFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement UserDeckFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentView = inflater.inflate(R.layout.fragment_userdeck_decklist, container, false)

        setupRecycler(fragmentView)

        return fragmentView
    }

    private fun setupRecycler(fragmentView: View){
        val recyclerView = fragmentView.findViewById<RecyclerView>(R.id.userdeckcards_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        val dividerDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)

        // Without the divider drawable, the list simply has no dividers.
        ContextCompat.getDrawable(
            this.requireContext(),
            R.drawable.horizontal_divider
        )?.let {
            dividerDecoration.setDrawable(it)
            recyclerView.addItemDecoration(dividerDecoration)
        }

        // getDeck may return null, and that value goes to the adapter unchanged, with no fallback.
        adapter = UserDecklistAdapter(
            this.requireContext(),
            listener.getDeck(),
            object : UserDecklistAdapter.UserDecklistAdapterListener {
                override fun onItemClick(item: UserDeckCard, index: Int) {
                    listener.onItemClick(item, index)
                }

                override fun onItemAskToRemove(index: Int) {
                    listener.onItemAskToRemove(index)
                }

                // This callback carries no index, so a host that needs to know which card to
                // remove must keep the index it received in onItemAskToRemove.
                override fun onItemRemovePositive() {
                    listener.onItemRemovePositive()
                    adapter?.notifyDataSetChanged()
                }

                // Cancelling changes nothing here, so no redraw is requested.
                override fun onItemRemoveNegative() {
                    listener.onItemRemoveNegative()
                }

                // The host handles the update first, and only then are all rows rebound.
                override fun onItemUpdate(index: Int) {
                    listener.onItemUpdate(index)
                    adapter?.notifyDataSetChanged()
                }
            }
        )

        recyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * The host must implement this; every event is reported by index within the deck.
     */
    interface UserDeckFragmentListener {
        fun getDeck() : UserDeck?
        fun onItemClick(item: UserDeckCard, index: Int)
        fun onItemAskToRemove(index: Int)
        fun onItemRemovePositive()
        fun onItemRemoveNegative()
        fun onItemUpdate(index: Int)
    }
}
