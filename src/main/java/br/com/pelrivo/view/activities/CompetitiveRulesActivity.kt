/*
 * Shows the competitive rules book: a header with its title and introduction sits above a list of
 * topics and glossary entries loaded through CompetitiveRulesViewModel. onCreate builds the view
 * model, the layout, the recycler and the observers inside the verifyInternetAndLoadView block,
 * then shows the progress dialog and calls loadData. Each of the three LiveData observers hides
 * that dialog again, either after filling the list or before an error dialog.
 */
package br.com.pelrivo.view.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import br.com.pelrivo.R
import br.com.pelrivo.model.general.ICompetitiveRulesItems
import br.com.pelrivo.model.rest.Topic
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.CompetitiveRulesAdapter
import br.com.pelrivo.viewModel.CompetitiveRulesViewModel
import kotlinx.android.synthetic.main.activity_competitive_rules.*

class CompetitiveRulesActivity : BaseMenuActivity() {

    private lateinit var viewModel: CompetitiveRulesViewModel
    private var adapter: CompetitiveRulesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.menu_competitive_rules))

        // The view model is assigned only inside this block, so every later use of viewModel
        // depends on the block having run. The observers are registered before loadData so that
        // the first result reaches them.
        verifyInternetAndLoadView {
            viewModel = CompetitiveRulesViewModel(baseContext)
            setContentView(R.layout.activity_competitive_rules)
            setupRecycler()
            configureObservables()
            setProgressDialogStatus(true)
            viewModel.loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("CompetitiveRules", "CompetitiveRulesActivity")
    }

    private fun setupRecycler() {
        rules_recycler_view.layoutManager = LinearLayoutManager(this)
    }

    private fun configureObservables() {
        // Each emitted book builds a new adapter from getTopicsAndGlossary rather than updating
        // the existing one. Only then is the header shown, so it stays hidden until a result
        // arrives.
        viewModel.result.observe(this) { book ->
            titleTextView.text = book.title
            descriptionTextView.text = book.introduction

            headerLinearLayout.visibility = View.VISIBLE

            adapter = CompetitiveRulesAdapter(this, viewModel.getTopicsAndGlossary().toMutableList(),
                object : CompetitiveRulesAdapter.CompetitiveRulesAdapterListener {
                    override fun onItemClick(item: ICompetitiveRulesItems) {
                        // Tapping a Topic whose id is null does nothing. Tapping any item that is
                        // not a Topic opens the glossary screen, with no extras.
                        if (item is Topic) {
                            item.id?.let { startActivity(TopicRuleGroupsActivity.newIntent(this@CompetitiveRulesActivity, it)) }
                        } else {
                            val i = Intent(this@CompetitiveRulesActivity, GlossaryItemsActivity::class.java)
                            startActivity(i)
                        }
                    }
                })

            rules_recycler_view.adapter = adapter
            adapter?.notifyDataSetChanged()
            setProgressDialogStatus(false)
        }

        // No URL and nothing cached: the same dialog as a failed download.
        viewModel.apiEmptyResponse.observe(this) {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
        viewModel.apiError.observe(this) { error ->
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, getString(R.string.generic_error_message), getString(R.string.title_ops))
        }
    }
}
