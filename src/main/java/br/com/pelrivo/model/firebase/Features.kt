/*
 * Holds a set of on/off switches read from the Firebase Realtime Database, with one Boolean per
 * database key. When Firebase maps a data snapshot to this class, it builds an instance with the
 * no-argument constructor and then calls a setter for each key it finds. When an instance is
 * written back, the getters supply the values. Because every flag starts as false, any key that is
 * absent from the stored data reads as false. Callers can therefore treat a missing entry the same
 * as a disabled one.
 */
package br.com.pelrivo.model.firebase

import com.google.firebase.database.IgnoreExtraProperties
import com.google.firebase.database.PropertyName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor on the
 * JVM, which the Firebase mapper needs. Removing any default would break deserialization. With
 * IgnoreExtraProperties, snapshot keys that have no matching property are skipped instead of
 * triggering mapper warnings. Each property carries PropertyName on both its getter and its
 * setter, so reads and writes use the same explicit key, independent of the Kotlin name. For
 * example, the Kotlin property decklistCount is bound to the stored key deckListCount, which
 * differs in case. Renaming a Kotlin property is harmless while its annotation string stays the
 * same, but editing a string changes which database key is read and written.
 */
@IgnoreExtraProperties
data class Features(
    @get:PropertyName("bannedCards")
    @set:PropertyName("bannedCards")
    var bannedCards: Boolean = false,
    @get:PropertyName("binder")
    @set:PropertyName("binder")
    var binder: Boolean = false,
    @get:PropertyName("deckAnalytics")
    @set:PropertyName("deckAnalytics")
    var deckAnalytics: Boolean = false,
    @get:PropertyName("deckNotes")
    @set:PropertyName("deckNotes")
    var deckNotes: Boolean= false,
    @get:PropertyName("deckSheet")
    @set:PropertyName("deckSheet")
    var deckSheet: Boolean = false,
    @get:PropertyName("deckSimulator")
    @set:PropertyName("deckSimulator")
    var deckSimulator: Boolean = false,
    @get:PropertyName("deckVisualView")
    @set:PropertyName("deckVisualView")
    var deckVisualView: Boolean = false,
    @get:PropertyName("legalSets")
    @set:PropertyName("legalSets")
    var legalSets: Boolean = false,
    @get:PropertyName("myDecks")
    @set:PropertyName("myDecks")
    var myDecks: Boolean = false,
    @get:PropertyName("stocks")
    @set:PropertyName("stocks")
    var stocks: Boolean = false,
    @get:PropertyName("topCards")
    @set:PropertyName("topCards")
    var topCards: Boolean = false,
    @get:PropertyName("partners")
    @set:PropertyName("partners")
    var partners: Boolean = false,
    @get:PropertyName("roundCalculator")
    @set:PropertyName("roundCalculator")
    var roundCalculator: Boolean = false,
    @get:PropertyName("spoilers")
    @set:PropertyName("spoilers")
    var spoilers: Boolean = false,
    @get:PropertyName("spoilerList")
    @set:PropertyName("spoilerList")
    var spoilerList: Boolean = false,
    @get:PropertyName("events")
    @set:PropertyName("events")
    var events: Boolean = false,
    @get:PropertyName("storeLocator")
    @set:PropertyName("storeLocator")
    var storeLocator: Boolean = false,
    @get:PropertyName("storeWebsites")
    @set:PropertyName("storeWebsites")
    var storeWebsites: Boolean = false,
    @get:PropertyName("tournamentLocator")
    @set:PropertyName("tournamentLocator")
    var tournamentLocator: Boolean = false,
    @get:PropertyName("worldTrader")
    @set:PropertyName("worldTrader")
    var worldTrader: Boolean = false,
    @get:PropertyName("lifeCounter")
    @set:PropertyName("lifeCounter")
    var lifeCounter: Boolean = false,
    @get:PropertyName("cardSearch")
    @set:PropertyName("cardSearch")
    var cardSearch: Boolean = false,
    @get:PropertyName("tcgPrice")
    @set:PropertyName("tcgPrice")
    var tcgPrice: Boolean = false,
    @get:PropertyName("metagame")
    @set:PropertyName("metagame")
    var metagame: Boolean = false,
    @get:PropertyName("googleSignIn")
    @set:PropertyName("googleSignIn")
    var googleSignIn: Boolean = false,
    @get:PropertyName("deckListCount")
    @set:PropertyName("deckListCount")
    var decklistCount: Boolean = false,
    @get:PropertyName("maintenance")
    @set:PropertyName("maintenance")
    var maintenance: Boolean = false,
    @get:PropertyName("deckNameChange")
    @set:PropertyName("deckNameChange")
    var deckNameChange: Boolean = false,
    @get:PropertyName("deckDuplicate")
    @set:PropertyName("deckDuplicate")
    var deckDuplicate: Boolean = false,
    @get:PropertyName("exportMyDecks")
    @set:PropertyName("exportMyDecks")
    var exportMyDecks: Boolean = false,
    @get:PropertyName("exportMol")
    @set:PropertyName("exportMol")
    var exportMol: Boolean = false,
    @get:PropertyName("exportArena")
    @set:PropertyName("exportArena")
    var exportArena: Boolean = false,
    @get:PropertyName("notifications")
    @set:PropertyName("notifications")
    var notifications: Boolean = false,
    @get:PropertyName("msgGroups")
    @set:PropertyName("msgGroups")
    var msgGroups: Boolean = false,
    @get:PropertyName("configurations")
    @set:PropertyName("configurations")
    var configurations: Boolean = false,
    @get:PropertyName("bookRules")
    @set:PropertyName("bookRules")
    var bookRules: Boolean = false,
    @get:PropertyName("preview")
    @set:PropertyName("preview")
    var preview: Boolean = false,
    @get:PropertyName("storeBanners")
    @set:PropertyName("storeBanners")
    var storeBanners: Boolean = false,
    @get:PropertyName("patreons")
    @set:PropertyName("patreons")
    var patreons: Boolean = false,
    @get:PropertyName("arenaCodes")
    @set:PropertyName("arenaCodes")
    var arenaCodes: Boolean = false
)
