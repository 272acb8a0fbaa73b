/*
 * Shows message groups in a tabbed pager with search, an add action and removal, driven by a view
 * model whose live data updates the screen. onCreate builds the view model, inflates the layout,
 * subscribes the observers and requests the list, and onResume requests it again. When the list
 * arrives, configureAdapter builds a fresh pager adapter and ties the tabs to it, while filtering
 * and page changes only notify the existing adapter. Fragments pull their items through
 * dataSource, which picks the full or the user's list by the current page, and report removals
 * through onRemoveItemClick.
 */
package br.com.pelrivo.view.activities

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.SearchView
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.MsgGroup
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.MsgGroupsViewPagerAdapter
import br.com.pelrivo.view.fragments.MsgGroupsFragment
import br.com.pelrivo.viewModel.MsgGroupsViewModel
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_msggroups.*

class MsgGroupsActivity : BaseMenuActivity(), SearchView.OnQueryTextListener, ViewPager.OnPageChangeListener,
    MsgGroupsFragment.MsgGroupsFragmentListener {

    // Also created on demand in onResume and dataSource, for when the callback in onCreate has not
    // built it yet.
    private lateinit var viewModel: MsgGroupsViewModel
    // Null until the first msgGroupsAdded or msgGroupDeleted update, and replaced by a new
    // instance on each of them.
    private var adapter: MsgGroupsViewPagerAdapter? = null
    // Set only when the menu is built, so handleIntent reaches it through a safe call.
    private var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_msggroups)
        // Layout, observers and the first list request all sit inside this callback, so none of
        // them exist unless the check invokes it.
        verifyInternetAndLoadView {
            viewModel = MsgGroupsViewModel(baseContext)
            setContentView(R.layout.activity_msggroups)
            configureObservables()
            // The progress dialog stays up until the added, filtered or API error observer turns
            // it off.
            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("MsgGroups", "MsgGroupsActivity")
        // Reloads the list on every return to the screen.
        if (!this::viewModel.isInitialized) viewModel = MsgGroupsViewModel(baseContext)
        viewModel.list()
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // A null query is treated as empty, and the outcome arrives through msgGroupsFiltered.
        viewModel.filter(newText ?: "")
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves a submitted query to the SearchView's default handling.
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        verifyMaintenanceAndLoadMenu {
            menuInflater.inflate(R.menu.search_group_menu, menu)
            val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager

            val searchMenuItem = menu.findItem(R.id.search)
            searchView = searchMenuItem.actionView as SearchView
            // With searchable info set, a submitted query is sent as an ACTION_SEARCH intent,
            // which handleIntent reads when it arrives through onNewIntent.
            searchView!!.setSearchableInfo(searchManager.getSearchableInfo(componentName))
            searchView!!.isSubmitButtonEnabled = false
            searchView!!.setOnQueryTextListener(this)

        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.add_msggroup) startActivity(Intent(this, MsgGroupDataActivity::class.java))
        return super.onOptionsItemSelected(item)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent): Boolean {
        // Any other action is ignored; true marks the intent as a search that was handled.
        if (intent.action != Intent.ACTION_SEARCH) return false

        searchView?.clearFocus()

        intent.getStringExtra(SearchManager.QUERY)?.let {
            viewModel.filter(it)
        }

        return true
    }

    private fun configureObservables() {
        viewModel.msgGroupsAdded.observe(this, Observer {
            // A null value counts as not added.
            if (it ?: false) {
                configureAdapter()
                setProgressDialogStatus(false)
            }
        })

        viewModel.msgGroupsFiltered.observe(this, Observer {
            // Only the existing adapter is notified, so a filter that finishes before the first
            // list arrives redraws nothing.
            if (it) {
                adapter?.notifyDataSetChanged()
                setProgressDialogStatus(false)
            }
        })

        viewModel.msgGroupsAPIError.observe(this, Observer {
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        })

        // The adapter is rebuilt rather than notified so userHasOwnedGroups is computed again, for
        // example after the user's last own group is removed.
        viewModel.msgGroupDeleted.observe(this, Observer {
            if (it) {
                configureAdapter()
                DialogUtils.showSuccessDialog(
                    this,
                    getString(R.string.msggroup_deleted_successfully)
                )
            }
        })

        // Unlike the API error, this leaves the progress dialog untouched.
        viewModel.msgGroupDeleteError.observe(this, Observer {
            DialogUtils.showOkDialog(
                this,
                getString(R.string.generic_error_message),
                getString(R.string.title_ops)
            )
        })
    }

    private fun configureAdapter() {
        val fragmentManager = supportFragmentManager
        // The flag goes into the adapter constructor, so it stays fixed until configureAdapter
        // runs again.
        val userHasOwnedGroups = viewModel.userHasOwnedGroups(
            UserPreferencesUtils(applicationContext).getString(
                UserConfiguration.USER_ID.value
            )
        )
        adapter = MsgGroupsViewPagerAdapter(fragmentManager, userHasOwnedGroups)
        viewPager.adapter = adapter
        // Removed first, so rebuilding the adapter never adds the listener twice.
        viewPager.removeOnPageChangeListener(this)
        viewPager.addOnPageChangeListener(this)
        (findViewById(R.id.tabLayout) as TabLayout).setupWithViewPager(viewPager)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Notifying makes the fragments read dataSource again for the newly selected page.
        val adapter = (findViewById(R.id.viewPager) as ViewPager).adapter
        adapter?.notifyDataSetChanged()
        // Page 0 is logged as show_all_groups, and any other page as show_my_groups.
        if (position == 0) logCustomEvent("show_all_groups")
        else logCustomEvent("show_my_groups")
    }

    override val dataSource: List<MsgGroup> get() {
        // Fragments may ask for data before the callback in onCreate has built the view model.
        if (!this::viewModel.isInitialized) viewModel = MsgGroupsViewModel(baseContext)
        // First tab lists all groups, the other only the current user's groups
        return if (viewPager.currentItem == 0) viewModel.getMsgGroups()
        else viewModel.getMsgGroupsByUser(
            UserPreferencesUtils(applicationContext).getString(
                UserConfiguration.USER_ID.value
            )
        )
    }

    override fun onRemoveItemClick(item: MsgGroup, index: Int) {
        // Removal only runs after the user confirms, and the "no" action does nothing.
        DialogUtils.showYesNoDialog(
            this,
            getString(R.string.msggroup_remove),
            getString(R.string.title_alert),
            {
                // The outcome comes back through msgGroupDeleted or msgGroupDeleteError.
                viewModel.remove(
                    UserPreferencesUtils(
                        applicationContext
                    ).getString(UserConfiguration.USER_ID.value), item
                )
            },
            {}
        )
    }
}
