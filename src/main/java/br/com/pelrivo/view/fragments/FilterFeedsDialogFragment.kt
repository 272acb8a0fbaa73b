/*
 * Shows a multi-choice dialog that lets the user pick which news sources to filter by, and reports
 * the picks to the host activity. onAttach casts the host to FilterFeedsDialogListener.
 * onCreateDialog then builds three things from user preferences and selectedItems: the list of
 * offered names, a parallel array of checked flags, and a working list of checked indexes that the
 * check-box callback keeps up to date. The caller sets selectedItems before the dialog is shown.
 * On the positive button the host receives the offered names and the indexes checked at that
 * moment.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeedConfiguration
import br.com.pelrivo.model.general.configurations.FeedFilterConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

class FilterFeedsDialogFragment : DialogFragment() {

    /**
     * Names of sources that start checked. They are matched by exact string against the names
     * getChoices offers, and are read only when the dialog is built.
     */
    var selectedItems = ArrayList<String>()

    private lateinit var listener: FilterFeedsDialogListener
    /**
     * Names offered in the dialog, in display order. Assigned in onCreateDialog and also handed to
     * the listener, so the listener can turn indexes back into names.
     */
    private lateinit var choices: Array<String>

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails here at attach time, with a message
        // naming the host, rather than later on a button press.
        try {
            // Instantiate the FilterFeedsDialogListener so we can send events to the host
            listener = context as FilterFeedsDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement FilterFeedsDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        // Must run before getActualSelectionList, which reads this.choices; the lateinit field
        // would throw if it were not yet set.
        this.choices = getChoices()
        val actualSelectionList = this.getActualSelectionList()

        builder.setTitle(getString(R.string.filter_by))
            .setMultiChoiceItems(this.choices, getSelectedChoices()) { _, which, isChecked ->
                if (isChecked) {
                    // The list holds index values, not positions, and remove(which) below deletes
                    // the matching value. Boxes checked during the dialog are appended, so entries
                    // are not kept in display order.
                    actualSelectionList.add(which)
                } else if (actualSelectionList.contains(which)) {
                    actualSelectionList.remove(which)
                }
            }
            .setPositiveButton(getString(R.string.filter_button)) { _, _ ->
                listener.onDialogFilterPositiveClick(choices, actualSelectionList)
            }
            .setNegativeButton(getString(R.string.close_button_message)) { _, _ ->
                listener.onDialogFilterNegativeClick()
            }
        return builder.create()
    }

    /**
     * Turns the names in selectedItems into their indexes within choices, checking sources in a
     * fixed order. Example: with choices [LigaMagic, MTGGoldFish] and selectedItems [MTGGoldFish],
     * the result is [1].
     */
    private fun getActualSelectionList(): ArrayList<Int> {
        val list = ArrayList<Int>()
        if (selectedItems.contains("LigaMagic")) {
            list.add(this.choices.indexOf("LigaMagic"))
        }
        if (selectedItems.contains("ChannelFireball")) {
            list.add(this.choices.indexOf("ChannelFireball"))
        }
        if (selectedItems.contains("StarCityGames")) {
            list.add(this.choices.indexOf("StarCityGames"))
        }
        if (selectedItems.contains("MTGGoldFish")) {
            list.add(this.choices.indexOf("MTGGoldFish"))
        }
        if (selectedItems.contains("CardsRealm")) {
            list.add(this.choices.indexOf("CardsRealm"))
        }
        if (selectedItems.contains("MypCards")) {
            list.add(this.choices.indexOf("MypCards"))
        }
        return list
    }

    /**
     * A source is offered only when both its feed setting and its filter setting are true in user
     * preferences. With no activity attached the result is empty.
     */
    private fun getChoices(): Array<String> {
        val list = ArrayList<String>()
        this.activity?.applicationContext?.let { context ->
            val userPrefs = UserPreferencesUtils(context)
            if (userPrefs.getBoolean(FeedConfiguration.LIGAMAGIC.value) && userPrefs.getBoolean(FeedFilterConfiguration.LIGAMAGIC.value)) {
                list.add("LigaMagic")
            }
            if (userPrefs.getBoolean(FeedConfiguration.CHANNEL_FB.value) && userPrefs.getBoolean(FeedFilterConfiguration.CHANNEL_FIREBALL.value)) {
                list.add("ChannelFireball")
            }
            if (userPrefs.getBoolean(FeedConfiguration.SCG.value) && userPrefs.getBoolean(FeedFilterConfiguration.SCG.value)) {
                list.add("StarCityGames")
            }
            if (userPrefs.getBoolean(FeedConfiguration.MTG_GOLDFISH.value) && userPrefs.getBoolean(FeedFilterConfiguration.MTG_GOLDFISH.value)) {
                list.add("MTGGoldFish")
            }
            if (userPrefs.getBoolean(FeedConfiguration.CARDS_REALM.value) && userPrefs.getBoolean(FeedFilterConfiguration.CARDS_REALM.value)) {
                list.add("CardsRealm")
            }
            if (userPrefs.getBoolean(FeedConfiguration.MYP.value) && userPrefs.getBoolean(FeedFilterConfiguration.MYP.value)) {
                list.add("MypCards")
            }
        }

        return list.toTypedArray()
    }
    /**
     * Applies the same six conditions in the same order as getChoices, so each flag lines up with
     * the name at the same index. Changing one method without the other would put the checks on
     * the wrong names.
     */
    private fun getSelectedChoices(): BooleanArray {
        val list = ArrayList<Boolean>()
        this.activity?.applicationContext?.let { context ->
            val userPrefs = UserPreferencesUtils(context)
            if (userPrefs.getBoolean(FeedConfiguration.LIGAMAGIC.value) && userPrefs.getBoolean(FeedFilterConfiguration.LIGAMAGIC.value)) {
                list.add(selectedItems.contains("LigaMagic"))
            }
            if (userPrefs.getBoolean(FeedConfiguration.CHANNEL_FB.value) && userPrefs.getBoolean(FeedFilterConfiguration.CHANNEL_FIREBALL.value)) {
                list.add(selectedItems.contains("ChannelFireball"))
            }
            if (userPrefs.getBoolean(FeedConfiguration.SCG.value) && userPrefs.getBoolean(FeedFilterConfiguration.SCG.value)) {
                list.add(selectedItems.contains("StarCityGames"))
            }
            if (userPrefs.getBoolean(FeedConfiguration.MTG_GOLDFISH.value) && userPrefs.getBoolean(FeedFilterConfiguration.MTG_GOLDFISH.value)) {
                list.add(selectedItems.contains("MTGGoldFish"))
            }
            if (userPrefs.getBoolean(FeedConfiguration.CARDS_REALM.value) && userPrefs.getBoolean(FeedFilterConfiguration.CARDS_REALM.value)) {
                list.add(selectedItems.contains("CardsRealm"))
            }
            if (userPrefs.getBoolean(FeedConfiguration.MYP.value) && userPrefs.getBoolean(FeedFilterConfiguration.MYP.value)) {
                list.add(selectedItems.contains("MypCards"))
            }
        }

        return list.toBooleanArray()
    }

    interface FilterFeedsDialogListener {
        /**
         * choices is the array shown in the dialog, and selectedItems holds indexes into it.
         */
        fun onDialogFilterPositiveClick(choices: Array<String>, selectedItems: ArrayList<Int>)
        /**
         * Has an empty default body, so hosts need to override only the positive callback.
         */
        fun onDialogFilterNegativeClick() = Unit
    }
}
