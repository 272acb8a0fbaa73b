/*
 * Home list item wrapping one Spoiler, tagged with the spoilers type.
 */
package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Spoiler

class SpoilersHome(val spoiler: Spoiler): IHomeItems {
    override val type: Int
        get() = IHomeItems.TYPE_SPOILERS
}
