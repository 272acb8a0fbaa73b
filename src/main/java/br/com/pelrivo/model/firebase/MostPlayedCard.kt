/*
 * Holds one card record from Firebase, with every value kept as a nullable string under its stored
 * key; unknown keys are ignored.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class MostPlayedCard(
    @get:PropertyName("id") @set:PropertyName("id") var id: String?,
    @get:PropertyName("name") @set:PropertyName("name") var name: String?,
    @get:PropertyName("percentage") @set:PropertyName("percentage") var percentage: String?,
    @get:PropertyName("played_number") @set:PropertyName("played_number") var playedNumber: String?,
    @get:PropertyName("url") @set:PropertyName("url") var url: String?,
    @get:PropertyName("format") @set:PropertyName("format") var format: String?
) {


    /**
     * Firebase needs this no-argument constructor to create the object before it fills the fields.
     */
    constructor() : this("", "", "", "", "", "")

    @Exclude
    fun getPercentageAsInt(): Int {
        percentage?.let {
            return it.replace("%","").toInt()
        }

        return 0
    }
}
