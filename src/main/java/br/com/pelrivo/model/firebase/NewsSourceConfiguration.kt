/*
 * Holds one on/off flag per news source, read from and written to Firebase under the keys named in
 * @PropertyName; extra keys in the stored node are ignored.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
data class NewsSourceConfiguration(
    @get:PropertyName("cardsRealm") @set:PropertyName("cardsRealm") var cardsRealm: Boolean,
    @get:PropertyName("channelFB") @set:PropertyName("channelFB") var channelFB: Boolean,
    @get:PropertyName("ligamagic") @set:PropertyName("ligamagic") var ligamagic: Boolean,
    @get:PropertyName("mtgGoldfish") @set:PropertyName("mtgGoldfish") var mtgGoldfish: Boolean,
    @get:PropertyName("scg") @set:PropertyName("scg") var scg: Boolean,
    @get:PropertyName("mypCards") @set:PropertyName("mypCards") var mypCards: Boolean
) {
    /**
     * Firebase builds the object through this constructor, so any source whose key is absent stays
     * false.
     */
    constructor() : this(false, false, false, false, false,false)
}
