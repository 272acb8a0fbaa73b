/*
 * Counts cards while a decklist is built: each button adds a quantity of 1 to 4 to a list held by
 * DecklistCounterViewModel, or removes the last one. The screen shows those quantities in a
 * horizontal list, with their total. Every change goes to the view model first and then to
 * updateUI, which reads the list and the sum back and redraws them. Each action is also logged as
 * a custom event.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.QuantityAdapter
import br.com.pelrivo.viewModel.DecklistCounterViewModel
import kotlinx.android.synthetic.main.activity_decklist_counter.*

class DecklistCounterActivity : BaseMenuActivity() {

    private var adapter: QuantityAdapter? = null
    internal lateinit var viewModel: DecklistCounterViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.menu_decklist_counter))

        viewModel = DecklistCounterViewModel(baseContext)
        setContentView(R.layout.activity_decklist_counter)

        setupRecycler()
        configureListener()
    }

    override fun onResume() {
        super.onResume()
        logScreenView("DecklistCounter", "DecklistCounterActivity")
    }

    private fun setupRecycler() {
        quantitiesRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // The adapter starts from a copy of the current quantities. Later changes reach it only
        // through updateList in updateUI.
        adapter = QuantityAdapter(this, viewModel.getQuantities().toMutableList())
        quantitiesRecyclerView.adapter = adapter
        adapter?.notifyDataSetChanged()
    }

    private fun configureListener() {
        textViewMoreOne.setOnClickListener {
            viewModel.addQuantity(1)
            logCustomEvent("count", mapOf("value" to "+1"))
            updateUI()
        }

        textViewMoreTwo.setOnClickListener {
            viewModel.addQuantity(2)
            logCustomEvent("count", mapOf("value" to "+2"))
            updateUI()
        }

        textViewMoreThree.setOnClickListener {
            viewModel.addQuantity(3)
            logCustomEvent("count", mapOf("value" to "+3"))
            updateUI()
        }

        textViewMoreFour.setOnClickListener {
            viewModel.addQuantity(4)
            logCustomEvent("count", mapOf("value" to "+4"))
            updateUI()
        }

        textViewRemove.setOnClickListener {
            viewModel.removeLast()
            logCustomEvent("remove_last")
            updateUI()
        }

        // The reset happens only in the positive callback of the confirmation dialog. The negative
        // callback only logs, so the quantities stay as they were.
        textViewRestart.setOnClickListener {
            logCustomEvent("restart")
            DialogUtils.showYesNoDialog(this, getString(R.string.decklist_counter_reset),
                    getString(R.string.menu_decklist_counter),  {
                logCustomEvent("restart_positive")
                viewModel.resetData()
                updateUI()
            }, {
                logCustomEvent("restart_negative")
            })
        }
    }

    internal fun updateUI() {
        adapter?.updateList(viewModel.getQuantities())
        textViewTotal.text = viewModel.getSum().toString()
        // lastIndex is -1 for an empty list, so the scroll is skipped after a reset. With three
        // quantities it is 2, and the list scrolls to the newest entry.
        viewModel.getQuantities().lastIndex.let {
            if(it >= 0)
                quantitiesRecyclerView.smoothScrollToPosition(it)
        }

    }
}
