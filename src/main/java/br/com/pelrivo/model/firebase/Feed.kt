/*
 * Holds a news-feed article mapped from Firebase "article*" keys, plus a nullable visible flag
 * that the no-arg constructor sets to true. It also derives a display name for the article's
 * source store.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName
import java.util.Locale

@IgnoreExtraProperties
data class Feed (
    var firebaseID : String,
    @get:PropertyName("articleAuthor")
    @set:PropertyName("articleAuthor")
    var authorName: String,
    @get:PropertyName("articleBackgroundImage")
    @set:PropertyName("articleBackgroundImage")
    var backgroundImageURL: String,
    @get:PropertyName("articleName")
    @set:PropertyName("articleName")
    var title: String,
    @get:PropertyName("articleStoreLogo")
    @set:PropertyName("articleStoreLogo")
    var source: String,
    @get:PropertyName("articleURL")
    @set:PropertyName("articleURL")
    var url: String,
    @get:PropertyName("visible")
    @set:PropertyName("visible")
    var visible: Boolean?,
    @get:PropertyName("articleCount")
    @set:PropertyName("articleCount")
    var count: Int

) {
    // default contrutor is needed for firebase
    constructor() : this("", "", "", "", "", "", true, 0)

    /**
     * Exclude keeps this computed value out of what is written to Firebase. The source is
     * lowercased with Locale.ROOT, so case does not matter: "SCG" gives "StarCityGames". Any
     * unlisted source, including an empty one, gives null, so callers must handle a missing name.
     */
    @get:Exclude
    val storeName: String?
        get() = when ( this.source.toLowerCase(Locale.ROOT) ) {
            "channelfireball" -> "ChannelFireball"
            "scg" -> "StarCityGames"
            "mypcards" -> "MypCards"
            "ligamagic" -> "LigaMagic"
            "mtggoldfish" -> "MTGGoldFish"
            "cardsrealm" -> "CardsRealm"
            else -> {
                null
            }
        }
}
