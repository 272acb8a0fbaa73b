package br.com.pelrivo.model.general.homeData

import br.com.pelrivo.model.firebase.Spoiler

/**
 * 103 must stay equal to IHomeItems.TYPE_SPOILERS, because the literal repeats that value.
 */
class SpoilersHome(val spoiler: Spoiler): IHomeItems {
    override val type: Int
        get() = 103
}
