/*
 * Shows the rules of one rule group and lets the user filter and share them. The topic and rule
 * group ids come in as intent extras written by newIntent. They are read again on every search and
 * on every result. onCreate shows a progress dialog and asks the view model to load. The result
 * observer then sets the screen title and builds the list adapter. The search box sends each
 * change of text to the view model's filter. The filtered list that comes back replaces the
 * adapter's content.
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
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.Rule
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity
import br.com.pelrivo.view.adapters.CompetitiveRulesAdapter
import br.com.pelrivo.viewModel.CompetitiveRulesViewModel

class RuleGroupRulesActivity : BaseActivity(), SearchView.OnQueryTextListener {

    /**
     * Assigned only inside the block passed to verifyInternetAndLoadView, before any observer or
     * search listener is registered.
     */
    private lateinit var viewModel: CompetitiveRulesViewModel
    private var adapter: CompetitiveRulesAdapter? = null
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Left blank until the result observer sets the rule group's title.
        title = ""
        verifyInternetAndLoadView {
            viewModel = CompetitiveRulesViewModel(baseContext)
            setContentView(R.layout.activity_rule_group_rules)
            setupBackButton()
            setupRecycler()
            configureObservables()
            // The progress dialog is closed by whichever observer fires first: result, empty
            // response or error.
            setProgressDialogStatus(true)
            viewModel.loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("RuleGroupRules", "RuleGroupRulesActivity")
    }

    /**
     * Returning false leaves the submit to the SearchView itself, which can deliver an
     * ACTION_SEARCH intent that reaches handleIntent through onNewIntent.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = false

    /**
     * Filters live on every keystroke; a null text becomes "", so clearing the box filters with an
     * empty query.
     */
    override fun onQueryTextChange(newText: String?): Boolean {
        intent.extras?.getString(TOPIC_ID)?.let { topicId ->
            intent.extras?.getString(RULE_GROUP_ID)?.let { ruleGroupId ->
                viewModel.filterRuleGroupRules(topicId, ruleGroupId, newText.orEmpty())
            }
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            val inflater = menuInflater
            inflater.inflate(R.menu.search_menu, menu)

            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
            val searchItem = menu.findItem(R.id.search)

            // Kept in a field so handleIntent can drop its focus after a search intent arrives.
            searchView = searchItem.actionView as SearchView
            searchView?.apply {
                setSearchableInfo(searchManager.getSearchableInfo(componentName))
                isSubmitButtonEnabled = false
                setOnQueryTextListener(this@RuleGroupRulesActivity)
            }
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    /**
     * Returns whether the intent was a search; onNewIntent does not use this value.
     */
    private fun handleIntent(intent: Intent): Boolean {
        return if (Intent.ACTION_SEARCH == intent.action) {
            searchView?.clearFocus()
            intent.getStringExtra(SearchManager.QUERY)?.let { query ->
                // The search intent carries only the query; the ids are on this screen's own intent.
                this.intent.extras?.getString(TOPIC_ID)?.let { topicId ->
                    this.intent.extras?.getString(RULE_GROUP_ID)?.let { ruleGroupId ->
                        viewModel.filterRuleGroupRules(topicId, ruleGroupId, query)
                    }
                }
            }
            true
        } else {
            false
        }
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.rules_recycler_view).run {
            layoutManager = LinearLayoutManager(this@RuleGroupRulesActivity)
        }
    }

    private fun configureObservables() {
        // Each new result builds a fresh adapter from the group's rules. If either id extra is
        // missing, the title and list are left unchanged.
        viewModel.result.observe(this, Observer { rules ->
            intent.extras?.getString(TOPIC_ID)?.let { topicId ->
                intent.extras?.getString(RULE_GROUP_ID)?.let { ruleGroupId ->
                    title = viewModel.getRuleGroupTitle(topicId, ruleGroupId)
                    // When the group has no rule list, no adapter is created, and later filtered
                    // results are then ignored through adapter?.
                    viewModel.getRuleGroupRules(topicId, ruleGroupId)?.let { list ->
                        adapter = CompetitiveRulesAdapter(this, list.toMutableList(),
                            object : CompetitiveRulesAdapter.CompetitiveRulesAdapterListener {
                                override fun onItemClick(item: ICompetitiveRulesItems) {
                                    // Each item is read as a Rule to get its id and value for the
                                    // shared text.
                                    item as Rule
                                    val sendIntent = Intent().apply {
                                        action = Intent.ACTION_SEND
                                        // A rule with id "3" and value "Rules text" is shared as
                                        // "3 - Rules text".
                                        putExtra(Intent.EXTRA_TEXT, "${item.id} - ${item.value}")
                                        type = "text/plain"
                                    }
                                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)))
                                }
                            })
                        findViewById<RecyclerView>(R.id.rules_recycler_view).adapter = adapter
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
            // Runs even when the ids or the list are missing, so the dialog never stays open after
            // a result.
            setProgressDialogStatus(false)
        })
        // The filtered rules replace the current adapter list in place. Null emissions are
        // skipped.
        viewModel.filteredRuleGroupRules.observe(this, Observer {
            it?.let {
                adapter?.updateList(it)
                adapter?.notifyDataSetChanged()
            }
        })
        // No URL and nothing cached: the same dialog as a failed download.
        viewModel.apiEmptyResponse.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
        // A failed load closes the progress dialog and shows the generic error dialog.
        viewModel.apiError.observe(this, Observer {
            setProgressDialogStatus(false)
            val errorMessage = getString(R.string.generic_error_message)
            val errorTitle = getString(R.string.title_ops)
            DialogUtils.showOkDialog(this, errorMessage, errorTitle)
        })
    }

    companion object {
        private const val TOPIC_ID = "topicId"
        private const val RULE_GROUP_ID = "ruleGroupId"

        /**
         * Both ids are required. Without them, the observers and the search callbacks do nothing.
         */
        fun newIntent(context: Context, topicId: String, ruleGroupId: String): Intent {
            val intent = Intent(context, RuleGroupRulesActivity::class.java)
            intent.putExtra(TOPIC_ID, topicId)
            intent.putExtra(RULE_GROUP_ID, ruleGroupId)
            return intent
        }
    }
}
