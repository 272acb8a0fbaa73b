package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * One card of BannedCardsByFormat/Formats/<format>.
 */
@IgnoreExtraProperties
data class BannedCard(
    @get:PropertyName("name") @set:PropertyName("name") var name: String = "",
    @get:PropertyName("isBannedCommanderOnly") @set:PropertyName("isBannedCommanderOnly") var isBannedCommanderOnly: Boolean = false
) {
    /**
     * The name as listed; a card banned only as commander gets a trailing " *", e.g. "Golos *".
     */
    @Exclude
    fun getFormattedName(): String {
        return if (isBannedCommanderOnly) "$name *" else name
    }
}
