/*
 * Home list item with no data, whose type marks an ad banner slot.
 */
package br.com.pelrivo.model.general.homeData

class AdMobHome : IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_ADMOB_BANNER_HOME
}
