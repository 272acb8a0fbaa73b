/*
 * Supplies four tabs to a ViewPager, each one a new EventsFragment, with titles chosen by position
 * and the fourth title read from string resources.
 */
package br.com.pelrivo.view.adapters

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import br.com.pelrivo.R
import br.com.pelrivo.view.fragments.EventsFragment

/**
 * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page reaches the resumed state, and
 * the other pages stay at most started.
 */
class EventsViewPagerAdapter(fm: FragmentManager, private val context: Context) : FragmentPagerAdapter(fm,BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return EventsFragment()
            1 -> return EventsFragment()
            2 -> return EventsFragment()
            else -> return EventsFragment()
        }
    }

    override fun getCount(): Int {
        return 4
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> "STANDARD"
            1 -> "MODERN"
            2 -> "LEGACY"
            else -> context.getString(R.string.other_events_format_title)
        }
    }

    /**
     * POSITION_NONE makes the pager treat every page as changed, so notifyDataSetChanged drops and
     * re-adds all pages.
     */
    override fun getItemPosition(objectValue: Any): Int {
        return POSITION_NONE
    }
}
