/*
 * Shows the most-played cards for the format chosen in a spinner, using data from
 * TopCardsViewModel. onCreate creates the view model, inflates the layout, wires the spinner and
 * the LiveData observers, shows progress and calls load(). When loadSuccess emits true, the
 * observer builds the adapter from the cards for the spinner's current format. Later spinner
 * changes read the same view model again and push the new list into that existing adapter. Tapping
 * a card with a non-empty name logs an event and opens CardDetailActivity.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MostPlayedCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.TopCardAdapter
import br.com.pelrivo.viewModel.TopCardsViewModel
import kotlinx.android.synthetic.main.activity_top_cards.*

class TopCardsActivity : BaseMenuActivity(), AdapterView.OnItemSelectedListener {

    // Stays null until the first successful load, so the safe call in onItemSelected skips any
    // format change made before that.
    private var adapter: TopCardAdapter? = null
    // Assigned only inside the verifyInternetAndLoadView block; reading it before that block has
    // run throws UninitializedPropertyAccessException.
    private lateinit var viewModel: TopCardsViewModel

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        title = getString(R.string.menu_top50)

        verifyInternetAndLoadView {

            viewModel = TopCardsViewModel(baseContext)
            // Must come before setupRecycler and configureListeners, because the synthetic view
            // properties they use resolve against this inflated layout.
            setContentView(R.layout.activity_top_cards)

            setupRecycler()

            configureListeners()
            // The observers are attached before load() is called.
            configureObservables()

            // Hidden again by the success observer on a true result or by the error observer.
            setProgressDialogStatus(true)

            viewModel.load()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("TopCards","TopCardsActivity")
    }

    private fun configureListeners() {

        this.formatsSpinner.onItemSelectedListener = this
    }

    private fun setupRecycler() {

        this.top_cards_recycler_view.layoutManager = LinearLayoutManager(this)

        val dividerItemDecoration = DividerItemDecoration(
            this.top_cards_recycler_view.context,
            DividerItemDecoration.VERTICAL
        )

        val horizontalDivider = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)

        // getDrawable can return null; the decoration is then never added, and the list shows
        // without dividers.
        horizontalDivider?.run {
            dividerItemDecoration.setDrawable(this)
            this@TopCardsActivity.top_cards_recycler_view.addItemDecoration(dividerItemDecoration)
        }
    }

    private fun configureObservables() {

        val model = this.viewModel

        // A null or false emission does nothing here, so the progress dialog stays up unless
        // loadAPIError also emits.
        val loadSuccessObserver = Observer<Boolean> { success ->

            success?.let {

                if(it) {

                    // The list is keyed by the spinner's current label text, not by its position.
                    val selectedItem = formatsSpinner.selectedItem.toString()

                    val cards = model.getCards(selectedItem)

                    // Each successful load builds a new adapter from a mutable copy of the cards,
                    // replacing any earlier one.
                    this.adapter =
                        TopCardAdapter(
                            this,
                            cards.toMutableList(),
                            object : TopCardAdapter.OnItemClickListener {
                                override fun onItemClick(item: MostPlayedCard, index:Int) {

                                    item.name?.let {

                                        // A card with an empty name is neither logged nor opened.
                                        if (it != "") {

                                            logCustomEvent(
                                                "card_selected",
                                                mapOf(
                                                    Pair("name", it),
                                                    Pair("index", index.toString()))
                                            )

                                            startActivity(
                                                CardDetailActivity.newIntent(
                                                    this@TopCardsActivity,
                                                    it
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        )

                    this.top_cards_recycler_view.adapter = this.adapter

                    this.adapter?.notifyDataSetChanged()

                    setProgressDialogStatus(false)
                }
            }
        }

        // The emitted value is ignored, so any emission, even false, hides the progress and shows
        // the generic error dialog.
        val loadAPIErrorObserver = Observer<Boolean> { _ ->

            setProgressDialogStatus(false)

            DialogUtils.showOkDialog(
                this,
                this.getString(R.string.generic_error_message),
                this.getString(R.string.title_ops)
            )
        }

        model.loadSuccess.observe(this, loadSuccessObserver)
        model.loadAPIError.observe(this, loadAPIErrorObserver)
    }

    // Reads the selection through formatsSpinner.selectedItem rather than position, fetches that
    // format's cards, logs the choice, and replaces the adapter's list.
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

        val selectedItem = formatsSpinner.selectedItem.toString()

        val cards = this.viewModel.getCards(selectedItem)

        this.logCustomEvent("format_selected", mapOf(Pair("format", selectedItem)))

        this.adapter?.updateList(cards)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {

    }
}
