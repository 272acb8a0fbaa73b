package br.com.pelrivo.model.general.homeData

/**
 * The title is a var, so it can change after construction.
 */
class TitleHome(var title: String) : IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_TITLE
}
