/*
 * Shows the host activity's message groups in a vertical list with dividers, opening a group's
 * screen on tap and passing removal requests back to the host. onAttach casts the host to
 * MsgGroupsFragmentListener, which supplies both the data and the removal handler. onCreateView
 * then inflates the layout and wires the list through setupRecycler, which depends on that
 * listener already being set.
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
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.view.activities.MsgGroupActivity
import br.com.pelrivo.view.adapters.MsgGroupAdapter

class MsgGroupsFragment : Fragment() {
    interface MsgGroupsFragmentListener {
        /**
         * Read once when the list is built. The adapter receives a new list made from it by
         * toMutableList, so later changes to the host's list are not seen by this adapter.
         */
        val dataSource: List<MsgGroup>
        fun onRemoveItemClick(item: MsgGroup, index: Int)
    }
    private lateinit var listener: MsgGroupsFragmentListener
    private var adapter: MsgGroupAdapter? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            this.listener = context as MsgGroupsFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement MsgGroupsFragmentListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val rootView = inflater.inflate(R.layout.fragment_msggroups, container, false)
        this.setupRecycler(rootView)
        return rootView
    }

    private fun setupRecycler(rootView: View) {
        val recyclerView: RecyclerView = rootView.findViewById(R.id.msggroups_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(context)
        val dividerItemDecoration = DividerItemDecoration(
            recyclerView.context,
            DividerItemDecoration.VERTICAL
        )
        // The divider is added only if the drawable resolves; otherwise the list shows no dividers
        // at all.
        ContextCompat.getDrawable(requireContext(), (R.drawable.horizontal_divider))?.let { divider ->
            dividerItemDecoration.setDrawable(divider)
            recyclerView.addItemDecoration(dividerItemDecoration)
        }
        this.adapter = MsgGroupAdapter(
            context = requireContext(),
            dataSource = listener.dataSource.toMutableList(),
            listener = object: MsgGroupAdapter.OnItemClickListener {
                // Tapping a row opens MsgGroupActivity for that group directly, without going
                // through the host listener.
                override fun onItemClick(item: MsgGroup, index: Int) {
                     requireContext().let { context ->
                        val intent = MsgGroupActivity.newIntent(context, item)
                        startActivity(intent)
                    }
                }

                // Removal is left to the host, which gets the same item and index the adapter
                // reported.
                override fun onRemoveItemClick(item: MsgGroup, index: Int) {
                    listener.onRemoveItemClick(item, index)
                }

            }
        )
        recyclerView.adapter = this.adapter
        this.adapter?.notifyDataSetChanged()
    }

}
