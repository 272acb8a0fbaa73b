/*
 * Shows a read-only list of a Top 8 deck's cards, which the host activity supplies through
 * Top8DeckListFragmentListener. onAttach binds the host as listener. onCreateView inflates the
 * layout and passes it to setupRecycler. setupRecycler reads the deck display preference once and
 * gives the RecyclerView one of two adapters over a copy of the host's cards, so later changes to
 * the host's list appear only after the view is rebuilt.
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
import br.com.pelrivo.model.firebase.Top8DeckCard
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.adapters.Top8DeckCardAdapter
import br.com.pelrivo.view.adapters.Top8DeckCardTextAdapter

class Top8DeckListFragment : Fragment() {

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so setupRecycler can
     * read it without an initialization check.
     */
    private lateinit var listener: Top8DeckListFragmentListener
    /**
     * Each view creates only one of these two adapters; the other stays null.
     */
    private var adapterVisual: Top8DeckCardAdapter? = null
    private var adapterText: Top8DeckCardTextAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            // A host that lacks the interface fails here, at attach time, with a message naming
            // the context, rather than later when the cards are requested.
            listener = context as Top8DeckListFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement Top8DeckListFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val fragmentView = inflater.inflate(R.layout.fragment_top8deck_decklist, container, false)

        setupRecycler(fragmentView)

        return fragmentView
    }

    private fun setupRecycler(fragmentView: View){
        val recyclerView = fragmentView.findViewById<RecyclerView>(R.id.top8deckcards_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this.context)
        val dividerDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)

        // If the divider drawable cannot be resolved, the list is shown without dividers.
        ContextCompat.getDrawable(
            this.requireContext(),
            R.drawable.horizontal_divider
        )?.let {
            dividerDecoration.setDrawable(it)
            recyclerView.addItemDecoration(dividerDecoration)
        }

        // True only when the stored value is exactly "TEXT"; any other result, null included,
        // selects the visual adapter in the else branch.
        val visualizationMode = UserPreferencesUtils(requireContext())
            .getString(UserConfiguration.DECK_VISUALIZATION_MODE.value) == "TEXT"

        if (visualizationMode) {
            // toMutableList gives the adapter its own copy of the cards, and a null list from the
            // host becomes an empty list, so the adapter is never given null.
            adapterText = Top8DeckCardTextAdapter(
                requireContext(),
                listener.getTop8DeckListCards()?.toMutableList() ?: mutableListOf(),
                object : Top8DeckCardTextAdapter.OnItemClickListener {
                    override fun onItemClick(item: Top8DeckCard) {
                        // Do nothing
                    }
                }
            )
            recyclerView.adapter = adapterText
            adapterText?.notifyDataSetChanged()
        } else {
            adapterVisual = Top8DeckCardAdapter(
                requireContext(),
                listener.getTop8DeckListCards()?.toMutableList() ?: mutableListOf(),
                object : Top8DeckCardAdapter.OnItemClickListener {
                    override fun onItemClick(item: Top8DeckCard) {
                        // Do nothing
                    }
                }
            )
            recyclerView.adapter = adapterVisual
            adapterVisual?.notifyDataSetChanged()
        }
    }

    /**
     * The host must implement this; a null result is shown as an empty list.
     */
    interface Top8DeckListFragmentListener {
        fun getTop8DeckListCards(): List<Top8DeckCard>?
    }
}
