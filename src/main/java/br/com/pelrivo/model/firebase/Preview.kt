/*
 * Describes one preview entry read from the Firebase Realtime Database: edition name, code and two
 * flags, plus a nullable list of PreviewCard and a PreviewTitle that stay null when the record
 * lacks them.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

@IgnoreExtraProperties
class Preview(
    @get:PropertyName("dfc") @set:PropertyName("dfc") var dfc: Boolean = false,
    @get:PropertyName("edition") @set:PropertyName("edition") var editionName: String = "",
    @get:PropertyName("code") @set:PropertyName("code") var code: String = "",
    @get:PropertyName("exclusive") @set:PropertyName("exclusive") var exclusive: Boolean = false,
    @get:PropertyName("cards") @set:PropertyName("cards") var cards: List<PreviewCard>? = null,
    @get:PropertyName("title") @set:PropertyName("title") var title: PreviewTitle? = null
)
