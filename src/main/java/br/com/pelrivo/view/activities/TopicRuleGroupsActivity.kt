/*
 * Lists the rule groups of one competitive-rules topic, whose id arrives as the TOPIC_ID extra set
 * by newIntent. onCreate creates CompetitiveRulesViewModel, inflates the layout, attaches the
 * observers and calls loadData(). When result emits, the screen sets its title and builds the
 * adapter from that topic's groups. Typing in the search view, or an ACTION_SEARCH intent received
 * in onNewIntent, calls filterTopicRuleGroups with the topic id and the text. The
 * filteredRuleGroups observer then pushes the matches into the existing adapter. Tapping a group
 * opens RuleGroupRulesActivity with both ids.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.RuleGroup
import br.com.pelrivo.model.rest.RulesBook
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.CompetitiveRulesAdapter
import br.com.pelrivo.viewModel.CompetitiveRulesViewModel
import kotlinx.android.synthetic.main.activity_topic_rule_groups.*

class TopicRuleGroupsActivity : BaseActivity(), SearchView.OnQueryTextListener {

    companion object {

        private const val TOPIC_ID = "topicId"

        /**
         * Every later read of the topic goes through intent.extras, so a launch without this extra
         * leaves the title, list and filtering untouched.
         */
        fun newIntent(context:Context, topicId: String) = Intent(
            context, TopicRuleGroupsActivity::class.java).apply {

            putExtra(TOPIC_ID, topicId)
        }
    }

    private lateinit var viewModel: CompetitiveRulesViewModel

    private var adapter: CompetitiveRulesAdapter? = null

    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Stays blank until the result observer sets the topic's title.
        title = ""

        verifyInternetAndLoadView {

            this.viewModel = CompetitiveRulesViewModel(baseContext)
            setContentView(R.layout.activity_topic_rule_groups)
            setupBackButton()
            setupRecycler()
            configureObservables()

            setProgressDialogStatus(true)

            this.viewModel.loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("TopicRuleGroups","TopicRuleGroupsActivity")
    }

    // Returning false leaves submission to the SearchView's default handling; filtering already
    // happens per keystroke.
    override fun onQueryTextSubmit(query: String?) = false

    // Filters on every text change; null text is passed as "", and true marks the change as
    // handled.
    override fun onQueryTextChange(newText: String?): Boolean {

        intent.extras?.let {

            it.getString(TOPIC_ID)?.let { topicId ->

                this.viewModel.filterTopicRuleGroups(topicId, newText ?: "")
            }
        }

        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        verifyMaintenanceAndLoadMenu {

            menuInflater.inflate(R.menu.search_menu, menu)

            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

            // The cast expects the search item's action view to be an android.widget.SearchView.
            searchView = menu.findItem(R.id.search).actionView as SearchView

            searchView?.let {

                it.setSearchableInfo(
                    searchManager.getSearchableInfo(componentName)
                )

                it.isSubmitButtonEnabled = false
                // Routes text changes to onQueryTextChange above.
                it.setOnQueryTextListener(this)
            }
        }

        // Returns true whatever the maintenance block did.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    // Returns true for any ACTION_SEARCH intent, even one that carries no query.
    private fun handleIntent(intent: Intent): Boolean {

        var handled = false

        if (Intent.ACTION_SEARCH == intent.action) {

            // Drops focus from the search field before the query is applied.
            this.searchView?.clearFocus()

            intent.getStringExtra(SearchManager.QUERY)?.let { query ->

                // The search intent carries only the query; the topic is on this screen's own
                // intent.
                this.intent.extras?.let {

                    it.getString(TOPIC_ID)?.let { topicId ->

                        this.viewModel.filterTopicRuleGroups(topicId, query)
                    }
                }
            }

            handled = true
        }

        return handled
    }

    private fun setupRecycler() {

        this.rule_groups_recycler_view.layoutManager = LinearLayoutManager(this)
    }

    private fun configureObservables() {

        val model = this.viewModel

        // The emitted RulesBook is ignored; the title and groups are read back from the view model
        // by topic id.
        val resultObserver = Observer<RulesBook> { _ ->

            intent.extras?.let {

                it.getString(TOPIC_ID)?.let { topicId ->

                    setTitle(model.getTopicTitle(topicId))

                    val items = model.getTopicRuleGroups(topicId)

                    // With null items no adapter is created, so the list stays empty and later
                    // filter emissions hit a null adapter and do nothing.
                    if (items != null) {

                        this.adapter = CompetitiveRulesAdapter(
                            this,
                            items.toMutableList(),
                            object : CompetitiveRulesAdapter.CompetitiveRulesAdapterListener {

                                override fun onItemClick(item: ICompetitiveRulesItems) {

                                    // The cast expects every item this adapter holds to be a
                                    // RuleGroup; a group with a null id ignores the tap.
                                    val ruleGroup = item as RuleGroup

                                    ruleGroup.id?.let {

                                        startActivity(
                                            RuleGroupRulesActivity.newIntent(
                                                this@TopicRuleGroupsActivity,
                                                topicId,
                                                it
                                            )
                                        )
                                    }
                                }
                            }
                        )

                        this.rule_groups_recycler_view.adapter = this.adapter

                        this.adapter?.notifyDataSetChanged()
                    }
                }
            }

            // Runs whether or not the topic or its groups were found.
            setProgressDialogStatus(false)
        }

        val filteredRuleGroupsObserver = Observer<List<ICompetitiveRulesItems>?> { ruleGroups ->

            ruleGroups?.let {

                this.adapter?.updateList(it)
                this.adapter?.notifyDataSetChanged()
            }
        }

        // The emitted value is ignored; any emission hides progress and shows the generic error.
        val errorObserver = Observer<Boolean> {

            setProgressDialogStatus(false)

            DialogUtils.showOkDialog(
                this,
                this.getString(R.string.generic_error_message),
                this.getString(R.string.title_ops)
            )
        }

        model.result.observe(this, resultObserver)
        model.filteredRuleGroups.observe(this, filteredRuleGroupsObserver)
        model.apiError.observe(this, errorObserver)
        // Shares the error observer, so an empty response shows the same generic error dialog as a
        // failure.
        model.apiEmptyResponse.observe(this, errorObserver)
    }
}
