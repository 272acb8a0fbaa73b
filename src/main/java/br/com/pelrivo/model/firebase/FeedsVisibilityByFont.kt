/*
 * Holds one visibility flag per feed source, read from the Firebase keys cardsRealm, channelFB,
 * ligamagic, mtgGoldfish, scg and myp. The no-arg constructor sets every flag to false, so a key
 * missing from the node leaves that flag false after mapping.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class FeedsVisibilityByFont (

    @get:PropertyName("cardsRealm")
    @set:PropertyName("cardsRealm")
    var cardsRealm: Boolean,
    @get:PropertyName("channelFB")
    @set:PropertyName("channelFB")
    var channelFB: Boolean,
    @get:PropertyName("ligamagic")
    @set:PropertyName("ligamagic")
    var ligamagic: Boolean,
    @get:PropertyName("mtgGoldfish")
    @set:PropertyName("mtgGoldfish")
    var mtgGoldfish: Boolean,
    @get:PropertyName("scg")
    @set:PropertyName("scg")
    var scg: Boolean,
    @get:PropertyName("myp")
    @set:PropertyName("myp")
    var myp: Boolean
)
{
    //Firebase needs a constructor with no arguments to work correctly
    constructor(): this(false, false, false, false, false, false)
}
