/*
 * Home list item with no data, tagged with the header type.
 */
package br.com.pelrivo.model.general.homeData

class HeaderHome: IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_HEADER
}
