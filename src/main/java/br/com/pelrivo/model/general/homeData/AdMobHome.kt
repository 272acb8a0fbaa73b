package br.com.pelrivo.model.general.homeData

/**
 * 105 must stay equal to IHomeItems.TYPE_ADMOB_BANNER_HOME, because the literal repeats that
 * value.
 */
class AdMobHome : IHomeItems {
    override val type: Int
        get() = 105
}
