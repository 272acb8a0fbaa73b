package br.com.pelrivo.model.general.homeData

/**
 * 101 must stay equal to IHomeItems.TYPE_HEADER, because the literal repeats that value.
 */
class HeaderHome: IHomeItems {
    override val type: Int
        get() = 101
}
