/*
 * Supplies a ViewPager with one deck-list page, or two when hasSideboard is true, titled MAINDECK
 * and SIDEBOARD.
 */
package br.com.pelrivo.view.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.pelrivo.view.fragments.Top8DeckListFragment

class Top8DeckViewPagerAdapter(fm: FragmentManager, private val hasSideboard: Boolean) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return Top8DeckListFragment()
    }

    override fun getCount(): Int {
        return if (hasSideboard) 2 else 1
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) "MAINDECK" else "SIDEBOARD"
    }

    override fun getItemPosition(`object`: Any): Int {
        // Returning POSITION_NONE makes the pager drop and rebuild every page whenever it is
        // notified of a change.
        return POSITION_NONE
    }
}
