/*
 * Maps a Firebase Realtime Database node of boolean flags onto one object, with PropertyName on
 * both getter and setter fixing the key used when reading and writing.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * Keys the class does not declare are ignored, and any flag whose key is absent keeps its false
 * default.
 */
@IgnoreExtraProperties
data class Toolbox(
    @get:PropertyName("buy") @set:PropertyName("buy") var buy: Boolean = false,
    @get:PropertyName("cubeCobra") @set:PropertyName("cubeCobra") var cubeCobra: Boolean = false,
    @get:PropertyName("deckStats") @set:PropertyName("deckStats") var deckStats: Boolean = false,
    @get:PropertyName("download") @set:PropertyName("download") var download: Boolean = false,
    @get:PropertyName("edhRec") @set:PropertyName("edhRec") var edhRec: Boolean = false,
    @get:PropertyName("gatherer") @set:PropertyName("gatherer") var gatherer: Boolean = false,
    @get:PropertyName("mtgTop8") @set:PropertyName("mtgTop8") var mtgTop8: Boolean = false,
    @get:PropertyName("tcgPlayer") @set:PropertyName("tcgPlayer") var tcgPlayer: Boolean = false
)
