/*
 * Supplies three pager tabs: positions 0 and 1 each build a new TradeBinderCardsFragment, and any
 * other position builds a CardSearchFragment, with titles read from string resources. Only the
 * visible fragment is resumed. Returning POSITION_NONE makes the pager remove and re-add every
 * page whenever notifyDataSetChanged is called.
 */
package br.com.pelrivo.view.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import br.com.pelrivo.R
import br.com.pelrivo.view.fragments.CardSearchFragment
import br.com.pelrivo.view.fragments.TradeBinderCardsFragment

class TradeBinderViewPagerAdapter(fm: FragmentManager, private val context: Context) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> TradeBinderCardsFragment()
            1 -> TradeBinderCardsFragment()
            else -> {
                CardSearchFragment()
            }
        }
    }

    /**
     * This count must match getItem and getPageTitle, where position 2 falls through to their else
     * branches.
     */
    override fun getCount(): Int = 3

    override fun getPageTitle(position: Int): CharSequence {
        return when(position) {
            0 -> context.getString(R.string.trade_binder_tab_want)
            1 -> context.getString(R.string.trade_binder_tab_have)
            else -> context.getString(R.string.trade_binder_tab_add)
        }
    }

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
