/*
 * Shows a dialog for editing one player's counter settings and returns the result as a
 * CounterSettings. The caller fills the public fields (player, actualName, the current* values and
 * showCompleteConfigurations) before the dialog is created. onCreateDialog binds the layout views,
 * then configurePatreon picks one of three states from the PATREON preference and that flag. On
 * Save, the name, the spinner orientation and the checked color are gathered into one
 * CounterSettings for the host activity. The current* fields hold both the starting values and,
 * through checkbox listeners, the values sent back.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.fragment.app.DialogFragment

import br.com.pelrivo.R
import br.com.pelrivo.model.general.CounterSettings
import br.com.pelrivo.model.general.Orientation
import br.com.pelrivo.model.general.configurations.FeatureConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils

class CounterSettingsUpdateFragment : DialogFragment() {

    /**
     * Assigned in onAttach from the host context, which runs before onCreateDialog, so both button
     * handlers can rely on it being set.
     */
    private lateinit var listener: CounterSettingsUpdateFragmentListener
    var player: Int = 0
    var actualName: String = ""
    /**
     * A color checkbox starts checked only if this string equals an entry of definedColors
     * exactly, including letter case. Otherwise no box starts checked and the value passes through
     * unchanged unless the user picks a color.
     */
    var currentBackgroundColor: String = "#000000"
    var currentOrientation: Orientation = Orientation.UPSTANDING
    /**
     * These nine flags seed the checkboxes and, once setupConfigurations attaches listeners,
     * follow every toggle. On the disabled path no listeners exist, so they are sent back exactly
     * as the caller set them.
     */
    var currentInfectState: Boolean = false
    var currentEnergyState: Boolean = false
    var currentExperienceState: Boolean = false
    var currentBlackManaPoolState: Boolean = false
    var currentGreenManaPoolState: Boolean = false
    var currentRedManaPoolState: Boolean = false
    var currentBlueManaPoolState: Boolean = false
    var currentWhiteManaPoolState: Boolean = false
    var currentColorlessManaPoolState: Boolean = false

    private lateinit var playerNameEditText: EditText
    private lateinit var patreonLinearLayout: LinearLayout
    private lateinit var accessPatreonButton: Button
    private lateinit var featuresCardView: CardView
    private lateinit var infectCheckBox: CheckBox
    private lateinit var energyCheckBox: CheckBox
    private lateinit var experienceCheckBox: CheckBox
    private lateinit var blackManaCheckBox: CheckBox
    private lateinit var greenManaCheckBox: CheckBox
    private lateinit var redManaCheckBox: CheckBox
    private lateinit var blueManaCheckBox: CheckBox
    private lateinit var whiteManaCheckBox: CheckBox
    private lateinit var colorlessManaCheckBox: CheckBox
    private lateinit var orientationsSpinner: Spinner
    private lateinit var colorsLinearLayout: LinearLayout

    /**
     * Chooses between the editable feature card and the locked one. It also gates reading the
     * color checkboxes in the Save handler.
     */
    var showCompleteConfigurations: Boolean = false

    companion object {
        /**
         * Order matters: entry i belongs to the checkbox tagged "color(i+1)CheckBox", and the Save
         * handler copies that entry into currentBackgroundColor.
         */
        val definedColors = listOf(
            "#000000",
            "#F94144",
            "#577590",
            "#7400b8",
            "#F3722C",
            "#F8961E",
            "#4D908E",
            "#F9844A",
            "#F9C74F",
            "#90BE6D",
            "#43AA8B"
        )
    }

    interface CounterSettingsUpdateFragmentListener {
        fun onDialogCounterSettingsUpdatePositiveClick(settings: CounterSettings)
        fun onDialogCounterSettingsUpdateNegativeClick()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface fails here at attach time instead of at
            // the first button click.
            listener = context as CounterSettingsUpdateFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement PlayerNameUpdateFragmentListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)

        val inflater = requireActivity().layoutInflater
        // Inflated with a null root because the AlertDialog supplies the container. The lateinit
        // view fields assigned below are used by every helper, so these lookups must run before
        // configurePatreon.
        val dialogLayout = inflater.inflate(R.layout.dialog_counter_settings, null)

        playerNameEditText = dialogLayout.findViewById(R.id.playerNameEditText)
        patreonLinearLayout = dialogLayout.findViewById(R.id.patreonLinearLayout)
        accessPatreonButton = dialogLayout.findViewById(R.id.accessPatreonButton)
        featuresCardView = dialogLayout.findViewById(R.id.featuresCardView)
        infectCheckBox = dialogLayout.findViewById(R.id.infectCheckBox)
        energyCheckBox = dialogLayout.findViewById(R.id.energyCheckBox)
        experienceCheckBox = dialogLayout.findViewById(R.id.experienceCheckBox)
        blackManaCheckBox = dialogLayout.findViewById(R.id.blackManaCheckBox)
        greenManaCheckBox = dialogLayout.findViewById(R.id.greenManaCheckBox)
        redManaCheckBox = dialogLayout.findViewById(R.id.redManaCheckBox)
        blueManaCheckBox = dialogLayout.findViewById(R.id.blueManaCheckBox)
        whiteManaCheckBox = dialogLayout.findViewById(R.id.whiteManaCheckBox)
        colorlessManaCheckBox = dialogLayout.findViewById(R.id.colorlessManaCheckBox)
        orientationsSpinner = dialogLayout.findViewById(R.id.orientationsSpinner)
        colorsLinearLayout = dialogLayout.findViewById(R.id.colorsLinearLayout)

        // Pre-fills the player's current name so that saving without edits returns it unchanged,
        // apart from trimming.
        playerNameEditText.setText(actualName, TextView.BufferType.EDITABLE)

        configurePatreon(dialogLayout)

        val dialogTitle: View = inflater.inflate(R.layout.dialog_counter_settings_title, null)
        // Save updates currentOrientation from the spinner before building the result. Close only
        // notifies the listener and sends no settings.
        builder.setView(dialogLayout)
            .setCustomTitle(dialogTitle)
            .setPositiveButton(getString(R.string.save_button_message)) { dialog, id ->
                updateCurrentOrientation()
                // Color checkboxes are created only by setupConfigurations, which runs under this
                // same flag. The exclusivity listener leaves at most one box checked, so the loop
                // finds that one; with none checked, the previous color is kept. Example: if the
                // fourth box is checked, index 3 gives definedColors[3].
                if (showCompleteConfigurations) {
                    definedColors.forEachIndexed { index, color ->
                        val colorIndex = index + 1
                        val checkBox =
                            dialogLayout.findViewWithTag<CheckBox>("color" + colorIndex + "CheckBox")
                        if (checkBox.isChecked) {
                            currentBackgroundColor = definedColors[index]
                        }
                    }
                }
                // The name is trimmed, so an entry made only of spaces arrives as an empty string.
                listener.onDialogCounterSettingsUpdatePositiveClick(
                    CounterSettings(
                        player = player,
                        name = playerNameEditText.text.trim().toString(),
                        currentBackgroundColor = currentBackgroundColor,
                        newOrientation = currentOrientation,
                        showInfectCounter = currentInfectState,
                        showEnergyCounter = currentEnergyState,
                        showExperienceCounter = currentExperienceState,
                        showBlackManaPool = currentBlackManaPoolState,
                        showGreenManaPool = currentGreenManaPoolState,
                        showRedManaPool = currentRedManaPoolState,
                        showBlueManaPool = currentBlueManaPoolState,
                        showWhiteManaPool = currentWhiteManaPoolState,
                        showColorlessManaPool = currentColorlessManaPoolState
                    )
                )
            }
            .setNegativeButton(getString(R.string.close_button_message)) { dialog, id ->
                listener.onDialogCounterSettingsUpdateNegativeClick()
            }
        return builder.create()
    }

    private fun configurePatreon(dialogLayout: View) {
        // Three outcomes. With the preference set and full configurations allowed, the controls
        // are editable. With the preference set but without them, the card is shown faded and
        // locked next to the access prompt. With the preference unset, both the prompt and the
        // feature card are hidden.
        if (UserPreferencesUtils(requireActivity()).getBoolean(FeatureConfiguration.PATREON.value)) {
            if (showCompleteConfigurations) {
                setupConfigurations(dialogLayout)
                this.patreonLinearLayout.visibility = View.GONE
                this.featuresCardView.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
                this.featuresCardView.alpha = 1F
                this.featuresCardView.setContentPadding(0, 0, 0, 0)
            } else {
                disablePatreonFeatures(dialogLayout)
                this.patreonLinearLayout.visibility = View.VISIBLE
                this.featuresCardView.setCardBackgroundColor(Color.parseColor("#EFEFEF"))
                this.featuresCardView.alpha = 0.6F
                this.featuresCardView.setPadding(8, 8, 8, 8)

                // The whole prompt row and its button open the same external page.
                this.patreonLinearLayout.setOnClickListener { openPatreon() }
                this.accessPatreonButton.setOnClickListener { openPatreon() }
            }
        } else {
            this.patreonLinearLayout.visibility = View.GONE
            this.featuresCardView.visibility = View.GONE
        }
    }

    private fun setupConfigurations(dialogLayout: View) {
        // The boxes are seeded before listeners are attached, so the seeding itself does not fire
        // them.
        infectCheckBox.isChecked = currentInfectState
        energyCheckBox.isChecked = currentEnergyState
        experienceCheckBox.isChecked = currentExperienceState
        blackManaCheckBox.isChecked = currentBlackManaPoolState
        greenManaCheckBox.isChecked = currentGreenManaPoolState
        redManaCheckBox.isChecked = currentRedManaPoolState
        blueManaCheckBox.isChecked = currentBlueManaPoolState
        whiteManaCheckBox.isChecked = currentWhiteManaPoolState
        colorlessManaCheckBox.isChecked = currentColorlessManaPoolState

        // Each listener writes straight into its field, which the Save handler reads without
        // touching the checkboxes again.
        infectCheckBox.setOnCheckedChangeListener { _, isChecked -> currentInfectState = isChecked }
        energyCheckBox.setOnCheckedChangeListener { _, isChecked -> currentEnergyState = isChecked }
        experienceCheckBox.setOnCheckedChangeListener { _, isChecked -> currentExperienceState = isChecked }
        blackManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentBlackManaPoolState = isChecked }
        greenManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentGreenManaPoolState = isChecked }
        redManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentRedManaPoolState = isChecked }
        blueManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentBlueManaPoolState = isChecked }
        whiteManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentWhiteManaPoolState = isChecked }
        colorlessManaCheckBox.setOnCheckedChangeListener { _, isChecked -> currentColorlessManaPoolState = isChecked }

        // Fills the spinner and selects the current orientation, so Save returns the same
        // orientation if the user leaves it alone.
        configureSpinner(orientationsSpinner)

        // Adds one enabled color row per definedColors entry, using the same 1-based indices as
        // the tags.
        definedColors.forEachIndexed { index, color ->
            val colorIndex = index + 1
            addCheckbox(dialogLayout, colorIndex)
        }
    }

    private fun disablePatreonFeatures(dialogLayout: View) {
        // No listeners are attached on this path, so clearing the boxes changes only what is
        // shown; the current* fields keep the caller's values.
        infectCheckBox.isChecked = false
        energyCheckBox.isChecked = false
        experienceCheckBox.isChecked = false
        blackManaCheckBox.isChecked = false
        greenManaCheckBox.isChecked = false
        redManaCheckBox.isChecked = false
        blueManaCheckBox.isChecked = false
        whiteManaCheckBox.isChecked = false
        colorlessManaCheckBox.isChecked = false

        infectCheckBox.isEnabled = false
        energyCheckBox.isEnabled = false
        experienceCheckBox.isEnabled = false
        blackManaCheckBox.isEnabled = false
        greenManaCheckBox.isEnabled = false
        redManaCheckBox.isEnabled = false
        blueManaCheckBox.isEnabled = false
        whiteManaCheckBox.isEnabled = false
        colorlessManaCheckBox.isEnabled = false

        // The spinner is still filled to show the current orientation, then disabled. Save reads
        // that same position back, so the orientation stays unchanged.
        configureSpinner(orientationsSpinner)
        orientationsSpinner.isEnabled = false

        definedColors.forEachIndexed { index, color ->
            val colorIndex = index + 1
            // The color rows are still built, with the current color marked, but the user cannot
            // change them.
            addCheckbox(dialogLayout, colorIndex, false)
        }
    }

    private fun addCheckbox(dialogLayout: View, colorIndex: Int, isEnabled: Boolean = true) {
        val linearLayout = LinearLayout(context)
        linearLayout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        linearLayout.orientation = LinearLayout.HORIZONTAL

        val colorView = LinearLayout(context)
        // Converts 20 dp to pixels, rounding to the nearest pixel. At density 2.625 this gives
        // 52.5 + 0.5 = 53 pixels, used for both the width and the height of the swatch.
        val heightInPixels = (20 * requireContext().resources.displayMetrics.density + 0.5f).toInt()
        val layoutParam = LinearLayout.LayoutParams(
            heightInPixels,
            heightInPixels
        )
        layoutParam.gravity = Gravity.CENTER_VERTICAL
        colorView.layoutParams = layoutParam
        colorView.setBackgroundColor(Color.parseColor(definedColors[colorIndex - 1]))

        val checkbox = CheckBox(context)
        // This tag is the only way the Save handler and the exclusivity listener find this
        // checkbox, so its format must match theirs exactly.
        checkbox.tag = "color" + colorIndex + "CheckBox"
        checkbox.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        checkbox.buttonTintList =
            ColorStateList.valueOf(Color.parseColor("#000000"))
        // True for exactly one row when currentBackgroundColor is in the list. Otherwise indexOf
        // returns -1, which matches no row.
        checkbox.isChecked = (colorIndex - 1) == definedColors.indexOf(currentBackgroundColor)
        checkbox.isEnabled = isEnabled
        // Only one color can be checked at a time
        checkbox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Clearing the other boxes fires their listeners with isChecked false, and those
                // do nothing, so this never recurses. Unchecking the checked box leaves no color
                // selected.
                definedColors.forEachIndexed { index, color ->
                    val currentColorIndex = index + 1
                    if (colorIndex != currentColorIndex) {
                        val currentCheckbox =
                            dialogLayout.findViewWithTag<CheckBox>("color" + currentColorIndex + "CheckBox")
                        currentCheckbox.isChecked = false
                    }
                }
            }
        }

        linearLayout.addView(colorView)
        linearLayout.addView(checkbox)

        // Rows are appended in call order, which follows the order of definedColors.
        colorsLinearLayout.addView(linearLayout)
    }

    private fun configureSpinner(spinner: Spinner) {
        val adapter = ArrayAdapter.createFromResource(
            requireContext(),
            R.array.counter_orientations,
            R.layout.spinner_item
        )
        adapter.setDropDownViewResource(R.layout.spinner_item)
        spinner.adapter = adapter

        // Positions 0 to 3 assume the counter_orientations array lists upstanding, right, upside
        // down and left in that order; updateCurrentOrientation uses the same mapping. Any other
        // Orientation, UPSTANDING included, selects position 0.
        when (currentOrientation) {
            Orientation.RIGHT -> spinner.setSelection(1)
            Orientation.UPSIDE_DOWN -> spinner.setSelection(2)
            Orientation.LEFT -> spinner.setSelection(3)
            else -> spinner.setSelection(0)
        }
    }

    /**
     * This is the inverse of the selection in configureSpinner. With no selection (the spinner is
     * not configured when the feature card is hidden) the caller's orientation is kept.
     */
    private fun updateCurrentOrientation() {
        when (this.orientationsSpinner.selectedItemPosition) {
            0 -> currentOrientation = Orientation.UPSTANDING
            1 -> currentOrientation = Orientation.RIGHT
            2 -> currentOrientation = Orientation.UPSIDE_DOWN
            3 -> currentOrientation = Orientation.LEFT
        }
    }

    private fun openPatreon() {
        val intent = Intent(Intent.ACTION_VIEW)
        // Opens the page with a plain ACTION_VIEW intent and no chooser, so the system picks the
        // activity that handles the URI.
        intent.data = Uri.parse("https://www.patreon.com/pelrivo")
        startActivity(intent)
    }
}
