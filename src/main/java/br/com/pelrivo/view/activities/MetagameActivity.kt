/*
 * Metagame screen that lists decks filtered by the format chosen in a spinner. The block given to
 * verifyInternetAndLoadView creates MetagameViewModel, sets the layout, prepares the RecyclerView,
 * registers listeners and observers, and starts the load. When loadSuccess reports true, the first
 * adapter is built for the current spinner format. Later spinner changes reuse that adapter
 * through updateList. An API error hides the progress dialog and shows a generic error.
 */
package br.com.pelrivo.view.activities

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.AdapterView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import br.com.pelrivo.R
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.MetagameAdapter
import br.com.pelrivo.viewModel.MetagameViewModel

import kotlinx.android.synthetic.main.activity_metagame.*

class MetagameActivity : BaseMenuActivity(), AdapterView.OnItemSelectedListener {

    private lateinit var viewModel: MetagameViewModel
    // Null until the first successful load, so a spinner change before then does not update the
    // list.
    private var adapter: MetagameAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_metagame)

        verifyInternetAndLoadView {
            // ViewModel
            viewModel = MetagameViewModel(baseContext)

            // View
            setContentView(R.layout.activity_metagame)
            setupRecycler()
            configureListeners()
            configureObservables()

            // Começa o carregamento dos dados
            setProgressDialogStatus(true)
            viewModel.load()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Metagame", "MetagameActivity")
    }

    private fun configureListeners() {
        formatsSpinner.onItemSelectedListener = this
    }

    private fun setupRecycler() {
        decks_recycler_view.layoutManager = LinearLayoutManager(this)
        val dividerItemDecoration = DividerItemDecoration(
                decks_recycler_view.context,
                DividerItemDecoration.VERTICAL
        )

        val drawable: Drawable? = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)
        // If the divider drawable cannot be loaded, the list is shown without dividers.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
            decks_recycler_view.addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureObservables() {
        // A false or null value leaves the screen unchanged, including the progress dialog.
        viewModel.loadSuccess.observe(this, Observer { success ->
            if (success != null) {
                if (success) {
                    // Cria o adapter e popula o recycler
                    val decks = viewModel.getDecks(formatsSpinner.selectedItem.toString())
                    adapter = MetagameAdapter(this, decks)
                    decks_recycler_view.adapter = adapter
                    adapter?.notifyDataSetChanged()
                    setProgressDialogStatus(false)
                }
            }
        })

        viewModel.loadAPIError.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this,
                    getString(R.string.generic_error_message), getString(R.string.title_ops))
        })
    }

    // The spinner's selectedItem text is used to filter the decks, and the same text is logged as
    // the format_selected event.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val decks = viewModel.getDecks(formatsSpinner.selectedItem.toString())
        logCustomEvent("format_selected", mapOf("format" to formatsSpinner.selectedItem.toString()))
        adapter?.updateList(decks)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Do nothing
    }
}
