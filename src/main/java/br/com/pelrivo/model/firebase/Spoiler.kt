/*
 * Maps one edition's spoiler node from Firebase, with its revealed cards in a map keyed by string.
 * previewCard and hasExclusivePreview are excluded, so Firebase neither reads nor writes them and
 * only the app sets them.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.Exclude
import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class Spoiler(
    @get:PropertyName("edition_id")
    @set:PropertyName("edition_id")
    var editionID: String = "",

    @get:PropertyName("edition_name")
    @set:PropertyName("edition_name")
    var editionName: String = "",

    @get:PropertyName("edition_quantity")
    @set:PropertyName("edition_quantity")
    var quantityCards: String = "",

    @get:PropertyName("edition_release")
    @set:PropertyName("edition_release")
    var releaseDate: String = "",

    @get:PropertyName("spoiler_cards")
    @set:PropertyName("spoiler_cards")
    var cards: Map<String, SpoilerCard>? = null,

    @field:Exclude
    var previewCard: PreviewCard? = null,

    @field:Exclude
    var hasExclusivePreview: Boolean = false
) {
    /**
     * Counts the entries in cards, or 0 when the map is null. It is excluded so it is not written
     * back as a property.
     */
    @get:Exclude
    val quantityCardsRevealed: Int
        get() = cards?.size ?: 0
}
