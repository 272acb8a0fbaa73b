/*
 * Shows the top 8 decks of one event, which is passed in through the intent as a parcelable Event.
 * onCreate reads the event, sets its name as the title, builds the layout and Top8DecksViewModel,
 * registers the observers and then asks the view model to load the event's decks. When the view
 * model reports success the list is filled. Tapping a deck logs its position and opens
 * Top8DeckActivity for it, and the toolbar home button closes the screen.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Event
import br.com.pelrivo.model.firebase.Top8Deck
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.Top8DeckAdapter
import br.com.pelrivo.viewModel.Top8DecksViewModel
import kotlinx.android.synthetic.main.activity_event.*

class EventActivity : BaseActivity() {

    private lateinit var viewModel: Top8DecksViewModel
    private var adapter: Top8DeckAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra the whole block is skipped, so no layout is set and viewModel is never
        // assigned.
        intent.extras?.getParcelable<Event>(EVENT_OBJECT)?.let { event ->
            title = event.name
            setContentView(R.layout.activity_event)
            viewModel = Top8DecksViewModel(baseContext)

            // Setup
            setupRecycler()
            setupBackButton()
            configureObservables()
            viewModel.loadDecks(event)
        }

    }

    override fun onResume() {
        super.onResume()
        logScreenView("EventTop8", "EventActivity")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupRecycler() {
        event_recycler_view.layoutManager = LinearLayoutManager(this)

        // Cria uma linha divisoria abaixo de cada item
        val dividerItemDecoration = DividerItemDecoration(event_recycler_view.context, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(this, R.drawable.horizontal_divider)
        // getDrawable can return null, and in that case no divider is added at all.
        if (drawable != null) {
            dividerItemDecoration.setDrawable(drawable)
            event_recycler_view.addItemDecoration(dividerItemDecoration)
        }

    }

    private fun configureObservables() {
        // Only an emitted true builds the adapter. False or null leaves the list unchanged, and
        // the error case is handled by the decksErrorMessage observer below.
        viewModel.decksAdded.observe(this) { success ->
            if (success == true) {
                adapter = Top8DeckAdapter(this, viewModel.decks.toMutableList(), object : Top8DeckAdapter.OnItemClickListener {
                    override fun onItemClick(item: Top8Deck, index: Int) {
                        logCustomEvent("deck_selected", mapOf("index" to index.toString()))
                        val intent = Top8DeckActivity.newIntent(this@EventActivity, item)
                        startActivity(intent)
                    }
                })
                event_recycler_view.adapter = adapter
                adapter?.notifyDataSetChanged()
            }
        }

        // The emitted error is not shown. The user always gets the same generic message.
        viewModel.decksErrorMessage.observe(this) { error ->
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
    }

    companion object {

        /**
         * newIntent and onCreate share this key, and both must use it for the event to be found.
         */
        const val EVENT_OBJECT = "eventObject"

        fun newIntent(context: Context, event: Event): Intent {
            val intent = Intent(context, EventActivity::class.java)
            intent.putExtra(EVENT_OBJECT, event)
            return intent
        }
    }
}
