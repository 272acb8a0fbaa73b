package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Banner

/**
 * 106 must stay equal to IHomeItems.TYPE_BANNERS_HOME, because the literal repeats that value.
 */
class BannersHome(val banners: List<Banner>) : IHomeItems {
    override val type: Int
        get() = 106
}
