/*
 * Holds a game format entry (image, name and sort order) mapped from Firebase. firebaseID has a
 * field-level Exclude annotation, and the no-arg constructor sets order to 1.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class Format (

    @field:Exclude
    var firebaseID : String,
    @get:PropertyName("image")
    @set:PropertyName("image")
    var image : String,
    @get:PropertyName("name")
    @set:PropertyName("name")
    var name : String,
    @get:PropertyName("order")
    @set:PropertyName("order")
    var order : Int

)
{
    // default contrutor is needed for firebase
    constructor(): this("", "", "", 1)
}
