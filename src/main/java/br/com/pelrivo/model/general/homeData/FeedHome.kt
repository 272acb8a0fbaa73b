/*
 * Home list item wrapping one Feed, tagged with the feeds type.
 */
package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Feed

class FeedHome(val feed: Feed): IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_FEEDS
}
