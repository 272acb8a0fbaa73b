/*
 * Shows events in a tabbed pager, one tab per format group. onCreate asks the view model to list
 * events; when eventsAdded emits, the pager adapter and tabs are built and the progress dialog
 * closes, while an error emission shows a dialog instead. The fragments then pull their data back
 * through events and isShowingOthers, both of which read the pager's current page, so the page
 * index decides which subset is returned.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.Event
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseMenuActivity
import br.com.pelrivo.view.adapters.EventsViewPagerAdapter
import br.com.pelrivo.view.fragments.EventsFragment
import br.com.pelrivo.viewModel.EventsViewModel
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.activity_events_by_format.*

class EventsByFormatActivity : BaseMenuActivity(), ViewPager.OnPageChangeListener,
    EventsFragment.EventsFragmentListener {

    private lateinit var viewModel: EventsViewModel
    private var adapter: EventsViewPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_events)
        // The view model, layout and observers exist only once this block runs, and the observers
        // are attached before list() so its result reaches them.
        verifyInternetAndLoadView {
            viewModel = EventsViewModel(baseContext)
            setContentView(R.layout.activity_events_by_format)
            configureObservables()

            setProgressDialogStatus(true)
            viewModel.list()
        }
    }

    override fun onResume() {
        super.onResume()

        logScreenView("EventsByFormat", "EventsByFormatActivity")
    }

    private fun configureObservables() {
        viewModel.eventsAdded.observe(this, { added ->
            added?.let {
                // The adapter is created only after the data arrives, because the fragments it
                // holds read their lists from events.
                adapter = EventsViewPagerAdapter(this.supportFragmentManager, this)
                viewPager.adapter = adapter
                viewPager.addOnPageChangeListener(this)
                val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
                tabLayout.setupWithViewPager(viewPager)

                setProgressDialogStatus(false)
            }
        })

        viewModel.eventsErrorMessage.observe(this, { errorMessage ->
            setProgressDialogStatus(false)
            DialogUtils.showOkDialog(this, errorMessage, getString(R.string.title_ops))
        })
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        // Refreshing the adapter lets the pages read events again for the newly selected tab;
        // position 1 logs "modern", and any position past 2 logs "others".
        viewPager.adapter?.notifyDataSetChanged()

        when (position) {
            0 -> logCustomEvent("standard")
            1 -> logCustomEvent("modern")
            2 -> logCustomEvent("legacy")
            else -> logCustomEvent("others")
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    // Pages 0, 1 and 2 map to one format each, and page 3 or above gets every event outside those
    // three. An empty list is returned while the pager from the layout does not exist yet.
    override val events: List<Event> get() {
        if (viewPager == null) {
            return ArrayList()
        }

        // A fragment may ask before onCreate's block has set the view model, so it is built here
        // on demand.
        if (!this::viewModel.isInitialized) {
            viewModel = EventsViewModel(baseContext)
        }

        return when (viewPager.currentItem) {
            0 -> viewModel.getEventsByFormat("STANDARD")
            1 -> viewModel.getEventsByFormat("MODERN")
            2 -> viewModel.getEventsByFormat("LEGACY")
            else -> viewModel.getEventsExceptFormats(listOf("STANDARD", "MODERN", "LEGACY"))
        }
    }

    override val isShowingOthers: Boolean get() = (viewPager.currentItem == 3)
}
