/*
 * Shared contract for home list items: each one exposes a type code, so a mixed list can tell its
 * entries apart.
 */
package br.com.pelrivo.model.general.homeData

interface IHomeItems {
    companion object {
        /**
         * Codes 101 to 106 are all distinct, and any new kind of item needs its own unused value.
         */
        const val TYPE_HEADER = 101
        const val TYPE_TITLE = 102
        const val TYPE_SPOILERS = 103
        const val TYPE_FEEDS = 104
        const val TYPE_ADMOB_BANNER_HOME = 105
        const val TYPE_BANNERS_HOME = 106
    }
    val type: Int
}
