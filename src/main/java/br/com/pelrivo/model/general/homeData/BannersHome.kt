/*
 * Home list item wrapping a banner list, tagged with the banners type.
 */
package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Banner

class BannersHome(val banners: List<Banner>) : IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_BANNERS_HOME
}
