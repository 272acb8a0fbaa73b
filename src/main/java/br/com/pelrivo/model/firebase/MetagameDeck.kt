/*
 * Holds a metagame deck summary mapped from Firebase, with lowercase keys that match the property
 * names. Every value, price included, is kept as a nullable String. The no-arg constructor sets
 * each one to an empty string rather than null.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * As a plain class rather than a data class, instances compare by identity.
 */
@IgnoreExtraProperties
class MetagameDeck (

    @get:PropertyName("id")
    @set:PropertyName("id")
    var id : String?,
    @get:PropertyName("format")
    @set:PropertyName("format")
    var format : String?,
    @get:PropertyName("name")
    @set:PropertyName("name")
    var name : String?,
    @get:PropertyName("decks")
    @set:PropertyName("decks")
    var decks : String?,
    @get:PropertyName("meta")
    @set:PropertyName("meta")
    var meta : String?,
    @get:PropertyName("price")
    @set:PropertyName("price")
    var price : String?,
    @get:PropertyName("url")
    @set:PropertyName("url")
    var url : String?
)
{
    //Firebase needs a constructor with no arguments to work correctly
    constructor(): this("", "", "", "", "", "", "")
}
