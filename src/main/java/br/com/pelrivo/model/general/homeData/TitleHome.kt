package br.com.pelrivo.model.general.homeData

/**
 * 102 must stay equal to TYPE_TITLE. The title is a var, so it can change after construction.
 */
class TitleHome(var title: String) : IHomeItems {
    override val type: Int
        get() = 102
}
