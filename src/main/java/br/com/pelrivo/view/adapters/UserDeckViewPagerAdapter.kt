/*
 * Supplies the three tabs of the deck editor: two card search pages, and the deck view at any
 * other position. Each tab is titled with a card count taken from deck.
 */
package br.com.pelrivo.view.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.view.fragments.CardSearchFragment
import br.com.pelrivo.view.fragments.UserDeckFragment

/**
 * deck can be null or replaced by the caller, and a null deck shows 0 in every title. Only the
 * page on screen is resumed; the others stay at most started.
 */
class UserDeckViewPagerAdapter(fm: FragmentManager, private val context: Context, var deck: UserDeck?) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                CardSearchFragment()
            }
            1 -> {
                CardSearchFragment()
            }
            else -> {
                UserDeckFragment()
            }
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return when (position) {
            0 -> {
                // The string resource is a format pattern filled with the count. For example, a
                // main deck of 60 cards puts 60 into the main deck title.
                java.lang.String.format(context.getString(R.string.add_maindeck), deck?.mainDeckQuantityCards() ?: 0)
            }
            1 -> {
                java.lang.String.format(context.getString(R.string.add_sideboard), deck?.sideboardQuantityCards() ?: 0)
            }
            else -> {
                java.lang.String.format(context.getString(R.string.mydeck), deck?.quantityCards() ?: 0)
            }
        }
    }

    override fun getCount(): Int {
        return 3
    }

    /**
     * Makes the pager treat every page as changed on each notifyDataSetChanged, instead of keeping
     * its pages in place.
     */
    override fun getItemPosition(item: Any): Int {
        return POSITION_NONE
    }


}
