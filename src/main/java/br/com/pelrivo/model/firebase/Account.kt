package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * One record of the "Accounts" node. created_at is written as ServerValue.TIMESTAMP, which the
 * server replaces with the time of the write.
 */
@IgnoreExtraProperties
data class Account(
    @get:PropertyName("email") @set:PropertyName("email") var email: String = "",
    @get:PropertyName("type") @set:PropertyName("type") var type: String = "",
    @get:PropertyName("status") @set:PropertyName("status") var status: String = "",
    @get:PropertyName("created_at") @set:PropertyName("created_at") var created_at: Map<String, String> = mapOf()
)
