/*
 * Plain mutable holder for one player's counter screen: the player number, name, background color
 * string and orientation, plus one flag for each optional counter and mana pool.
 */
package br.com.pelrivo.model.general

class CounterSettings (
        var player: Int,
        var name: String,
        var currentBackgroundColor: String,
        var newOrientation: Orientation,
        var showInfectCounter: Boolean,
        var showEnergyCounter: Boolean,
        var showExperienceCounter: Boolean,
        var showBlackManaPool: Boolean,
        var showGreenManaPool: Boolean,
        var showRedManaPool: Boolean,
        var showBlueManaPool: Boolean,
        var showWhiteManaPool: Boolean,
        var showColorlessManaPool: Boolean
)
