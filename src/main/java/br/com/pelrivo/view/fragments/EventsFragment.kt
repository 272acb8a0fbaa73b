/*
 * Lists the hosting activity's events in a vertical list with dividers and opens an event's detail
 * screen when one is tapped. The host must implement EventsFragmentListener, which onAttach
 * checks. onCreateView then builds the RecyclerView, copying the host's events and reading its
 * isShowingOthers flag once.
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
import br.com.pelrivo.model.firebase.Event
import br.com.pelrivo.view.activities.EventActivity
import br.com.pelrivo.view.adapters.EventAdapter

class EventsFragment : Fragment() {

    private lateinit var listener: EventsFragmentListener
    private var adapter: EventAdapter? = null

    interface EventsFragmentListener {
        val isShowingOthers: Boolean
        val events: List<Event>
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host without the interface fails to attach, with a ClassCastException that names
            // the context.
            listener = context as EventsFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement EventsFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_events, container, false)
        setupRecycler(view)
        return view
    }

    private fun setupRecycler(view: View) {
        view.findViewById<RecyclerView>(R.id.events_recycler_view).apply {
            layoutManager = LinearLayoutManager(this@EventsFragment.context)
            val decoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
            // The divider is added only if the drawable resolves.
            ContextCompat.getDrawable(requireContext(), R.drawable.horizontal_divider)?.let {
                decoration.setDrawable(it)
                addItemDecoration(decoration)
            }

            // Inside apply, the fragment's field must be qualified, because a plain adapter refers
            // to the RecyclerView's own property, which is set just below.
            this@EventsFragment.adapter = EventAdapter(
                requireContext(),
                listener.events.toMutableList(),
                object : EventAdapter.EventAdapterListener {
                    override fun onItemClick(item: Event) {
                        // Clicks that arrive after the fragment detaches are ignored, since its
                        // context is null.
                        this@EventsFragment.context?.let {
                            it.startActivity(EventActivity.newIntent(it, item))
                        }
                    }
                },
                listener.isShowingOthers
            )
            this.adapter = this@EventsFragment.adapter
            this@EventsFragment.adapter?.notifyDataSetChanged()
        }
    }
}
