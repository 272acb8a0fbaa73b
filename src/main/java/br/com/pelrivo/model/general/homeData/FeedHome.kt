package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Feed

/**
 * 104 must stay equal to IHomeItems.TYPE_FEEDS, because the literal repeats that value.
 */
class FeedHome(val feed: Feed): IHomeItems {
    override val type: Int
        get() = 104
}
