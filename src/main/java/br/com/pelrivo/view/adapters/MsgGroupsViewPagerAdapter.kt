/*
 * Drives a fragment pager of message-group tabs. The pager has two pages when the user owns groups
 * and one page otherwise.
 */
package br.com.pelrivo.view.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.pelrivo.view.fragments.MsgGroupsFragment

class MsgGroupsViewPagerAdapter internal constructor(
    fm: FragmentManager,
    private val hasOwnedMsgGroups: Boolean
) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    /**
     * Every position gets a fresh MsgGroupsFragment with no arguments.
     */
    override fun getItem(position: Int): Fragment {
        return MsgGroupsFragment()
    }

    override fun getCount(): Int {
        return if (hasOwnedMsgGroups) {
            2
        } else {
            1
        }
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            // Position 0 takes the first title and any other position takes the second.
            0 -> "Todos os Grupos"
            else -> "Meus Grupos"
        }
    }

    // For update fragments on changing data
    override fun getItemPosition(`object`: Any): Int {
        // Marks every page as gone on notifyDataSetChanged, so the pager recreates them.
        return POSITION_NONE
    }
}
