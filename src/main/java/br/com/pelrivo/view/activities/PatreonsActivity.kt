/*
 * Shows a thank-you message, a button that opens Patreon, and a list of patrons loaded by
 * PatreonsViewModel. onCreate runs its setup inside verifyInternetAndLoadView, shows the progress
 * dialog and calls loadData. When data arrives, the patreons observer rebuilds the adapter and
 * hides the dialog. On failure, the errorMessage observer hides the dialog and shows a generic
 * error.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.PatreonsAdapter
import br.com.pelrivo.viewModel.PatreonsViewModel

class PatreonsActivity : BaseMenuActivity() {

    private lateinit var viewModel: PatreonsViewModel
    private var adapter: PatreonsAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_patreons)
        verifyInternetAndLoadView {
            viewModel = PatreonsViewModel(baseContext)
            // The layout must be set before configurePatreonData and setupRecycler, because both
            // look up views in it.
            setContentView(R.layout.activity_patreons)
            configurePatreonData()
            setupRecycler()
            configureObservables()
            setProgressDialogStatus(true)
            viewModel.loadData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("Patreons", "PatreonsActivity")
    }

    private fun setupRecycler() {
        findViewById<RecyclerView>(R.id.patreons_recycler_view).layoutManager = LinearLayoutManager(this)
    }

    private fun configurePatreonData() {
        val userPreferences = UserPreferencesUtils(applicationContext)
        val userTier = userPreferences.getString(UserConfiguration.PATREON_TIER.value)
        // Any non-empty stored tier selects the patron message; an empty value selects the general
        // one.
        if (userTier.isNotEmpty()) {
            findViewById<TextView>(R.id.messageTextView).text = getString(R.string.patreons_thanks_message_patreon)
        } else {
            findViewById<TextView>(R.id.messageTextView).text = getString(R.string.patreons_thanks_message)
        }
        findViewById<Button>(R.id.accessPatreonButton).setOnClickListener {
            redirectToPatreon()
        }
    }

    private fun configureObservables() {
        viewModel.patreons.observe(this, Observer {
            // Each emission replaces the adapter with a new one, and a null list gives an empty
            // adapter instead of an error.
            adapter = PatreonsAdapter(this, it.orEmpty().toMutableList())
            findViewById<RecyclerView>(R.id.patreons_recycler_view).adapter = adapter
            adapter?.notifyDataSetChanged()
            setProgressDialogStatus(false)
        })
        // The content of the error is not shown; every emission produces the same generic message.
        viewModel.errorMessage.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, this.getString(R.string.generic_error_message), this.getString(R.string.title_ops))
        })
    }
}
