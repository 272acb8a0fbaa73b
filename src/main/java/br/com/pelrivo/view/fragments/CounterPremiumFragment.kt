/*
 * Shows and edits one player's counters inside a life-counter screen, storing every value in user
 * preferences under keys built from the counter name and the player number. onViewCreated wires
 * the plus, minus and settings taps, then posts configureFragment so that name, background colour,
 * rotation and counter values are applied once the layout has been measured. The map
 * countersValues is the working copy, and each change is written through to preferences right
 * away. Which counter the plus and minus buttons act on is held only in the views: a counter row
 * with a non-null background is selected, and with no row selected the buttons change life.
 */
package br.com.pelrivo.view.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import br.com.pelrivo.R
import br.com.pelrivo.model.general.Orientation
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.LifeCounterPremiumActivity

class CounterPremiumFragment : Fragment() {
    /**
     * Suffix of every preference key read or written here; set it before the posted
     * configureFragment runs, because each key read there includes it.
     */
    var player = 0

    /**
     * Last rotation applied; starts at UPSTANDING, so the first configureOrientation compares the
     * persisted orientation against upright.
     */
    private var currentOrientation = Orientation.UPSTANDING
    private lateinit var userPreferences : UserPreferencesUtils

    /**
     * Defaults used when nothing is persisted. Insertion order matters: mutableMapOf keeps it, and
     * configureCounters and isChangingCounters treat keys.first(), lifeCounters, as the life total
     * with its own TextView rather than as a selectable row.
     */
    private val countersValues = mutableMapOf("lifeCounters" to 20,
                                              "infectCounters" to 0,
                                              "energyCounters" to 0,
                                              "experienceCounters" to 0,
                                              "blackManaPool" to 0,
                                              "greenManaPool" to 0,
                                              "redManaPool" to 0,
                                              "blueManaPool" to 0,
                                              "whiteManaPool" to 0,
                                              "colorlessManaPool" to 0)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_counter_premium,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        userPreferences = UserPreferencesUtils(requireActivity().applicationContext)

        configureListeners()

        // Posting defers configuration until after layout, so configureOrientation reads the real
        // width and height instead of zero when it swaps them.
        view.post {
            configureFragment()
        }
    }

    /**
     * configureCountersVisibility must run last, because it counts the rows that the loop above
     * has just made visible or gone.
     */
    fun configureFragment(){
        requireView().findViewById<TextView>(R.id.playerNameTextView).text = getName()

        requireView().findViewById<RelativeLayout>(R.id.mainRelativeLayout)
            .setBackgroundColor(Color.parseColor(getBackgroundColor()))

        configureOrientation()
    
        configureLifeCounters()

        countersValues.keys.forEach {
            configureCounters(it)
        }

        configureCountersVisibility()
    }

    /**
     * Sets life to initialValue and every other counter to 0, persisting each one before
     * refreshing its view; a counter whose show flag is off stays hidden, since configureCounters
     * hides it again.
     */
    fun resetValues(initialValue: Int) {
        countersValues.keys.forEach { counter ->
            countersValues[counter] = if (counter == "lifeCounters") initialValue else 0
            countersValues[counter]?.let { persistCounters(counter, it) }

            if (counter == "lifeCounters") {
                configureLifeCounters()
            } else {
                configureCounters(counter)
            }
        }
    }

    /**
     * The scroll view holding the rows is hidden when no child row is visible, for example with
     * every show flag off, leaving only the life total.
     */
    private fun configureCountersVisibility() {
        val countersLinearLayout = requireView().findViewById<LinearLayout>(R.id.countersLinearLayout)
         
        var visibleCounters = 0
        
        for (index in 0 until countersLinearLayout.childCount) {
             if (countersLinearLayout.getChildAt(index).visibility == View.VISIBLE) {
                 visibleCounters += 1
             }
         }
         
         requireView().findViewById<HorizontalScrollView>(R.id.countersHorizontalScrollView)
             .visibility = if (visibleCounters > 0) View.VISIBLE else View.GONE
    }

    /**
     * Forwards analytics events to the host activity, cast to LifeCounterPremiumActivity.
     */
    private fun logCustomEvent(
        event: String,
        parameters: Map<String, String>? = null
    ) {
        (activity as LifeCounterPremiumActivity).logCustomEvent(event, parameters)
    }

    /**
     * Runs from onViewCreated before the posted configuration; the listeners read countersValues
     * at tap time, so they see the values loaded later.
     */
    private fun configureListeners(){
        requireView().findViewById<TextView>(R.id.playerNameTextView).setOnClickListener { 
            openPlayerNameUpdateFragment()
        }

        requireView().findViewById<ImageView>(R.id.settingsImageView).setOnClickListener {
            openPlayerNameUpdateFragment()
        }

        // Adds 1 to each selected counter row, or to life when no row is selected;
        // isChangingLifeCounters turns false once a selected row is found. Logged names look like
        // "update_inline_energyCounters_counter".
        requireView().findViewById<TextView>(R.id.moreTextView).setOnClickListener {
            // check if any of the counters are selected
            var isChangingLifeCounters = true

            countersValues.keys.forEach{ counter ->
                if (isChangingCounters(counter)){
                    countersValues[counter] = (countersValues[counter] ?: 0) + 1

                    logCustomEvent(
                        "update_inline_${counter}_counter",
                        mapOf("value" to "+1")
                    )

                    // Rows are found by tag, the counter name plus "TextView", so layout tags must
                    // match the map keys.
                    val counterTextView = view?.findViewWithTag<View>(counter + "TextView") as? TextView

                    persistCounters(counter, countersValues[counter]!!)
                    counterTextView?.text = countersValues[counter].toString()

                    isChangingLifeCounters = false
                }
            }

            if (isChangingLifeCounters)
            {
                countersValues["lifeCounters"] = (countersValues["lifeCounters"] ?: 0) + 1
                logCustomEvent(
                    "update_inline_life_counter",
                    mapOf("value" to "+1")
                )
                persistCounters("lifeCounters", countersValues["lifeCounters"]!!)
                requireView().findViewById<TextView>(R.id.lifeCountersTextView).text = countersValues["lifeCounters"].toString()
            }
        }

        // Same flow as the plus button, but subtracts 1 and clamps at 0: a counter already at 0
        // stays 0 and the event is still logged.
        requireView().findViewById<TextView>(R.id.minusTextView).setOnClickListener {
            // check if any of the counters are selected
            var isChangingLifeCounters = true

            countersValues.keys.forEach{ counter ->
                if (isChangingCounters(counter)){
                    countersValues[counter] = (countersValues[counter] ?: 0) - 1
                    if (countersValues[counter]!! < 0){
                        countersValues[counter] = 0
                    }

                    logCustomEvent(
                        "update_inline_${counter}_counter",
                        mapOf("value" to "-1")
                    )

                    val counterTextView = view?.findViewWithTag<View>(counter + "TextView") as? TextView

                    persistCounters(counter, countersValues[counter]!!)
                    counterTextView?.text = countersValues[counter].toString()

                    isChangingLifeCounters = false
                }
            }

            if (isChangingLifeCounters)
            {
                countersValues["lifeCounters"] = (countersValues["lifeCounters"] ?: 0) - 1
                // From life 1, one tap gives 0; a second tap computes -1 and resets it to 0.
                if (countersValues["lifeCounters"]!! < 0){
                    countersValues["lifeCounters"] = 0
                }
                logCustomEvent(
                    "update_inline_life_counter",
                    mapOf("value" to "-1")
                )
                persistCounters("lifeCounters", countersValues["lifeCounters"]!!)
                requireView().findViewById<TextView>(R.id.lifeCountersTextView).text = countersValues["lifeCounters"].toString()
            }
        }
    }

    /**
     * Clears selections so no row stays highlighted while settings are open, then copies the
     * player's current name, colour, orientation and show flags into the settings dialog.
     */
    private fun openPlayerNameUpdateFragment(){
        clearCounterSelections()

        val dialog = CounterSettingsUpdateFragment()
        dialog.onAttach(requireContext())
        dialog.player = this.player
        dialog.actualName = getName()
        dialog.currentBackgroundColor = getBackgroundColor()
        dialog.currentOrientation = currentOrientation
        dialog.currentInfectState = canShowCounters("infectCounters")
        dialog.currentEnergyState = canShowCounters("energyCounters")
        dialog.currentExperienceState = canShowCounters("experienceCounters")
        dialog.currentBlackManaPoolState = canShowCounters("blackManaPool")
        dialog.currentGreenManaPoolState = canShowCounters("greenManaPool")
        dialog.currentRedManaPoolState = canShowCounters("redManaPool")
        dialog.currentBlueManaPoolState = canShowCounters("blueManaPool")
        dialog.currentWhiteManaPoolState = canShowCounters("whiteManaPool")
        dialog.currentColorlessManaPoolState = canShowCounters("colorlessManaPool")

        userPreferences = UserPreferencesUtils((requireActivity().applicationContext))

        // Full configuration options are offered only when the stored tier preference string is
        // non-empty.
        dialog.showCompleteConfigurations =
            (userPreferences.getString(UserConfiguration.PATREON_TIER.value)).isNotEmpty()

        dialog.show(
            requireActivity().supportFragmentManager, "player_name_update"
        )
    }

    private fun getName() : String {
        return userPreferences.getString("namePlayer$player")
    }

    /**
     * Returns the stored colour string, which configureFragment parses with Color.parseColor; when
     * none is stored, a default is taken from CounterSettingsUpdateFragment.definedColors and
     * saved, so later calls read the same value.
     */
    private fun getBackgroundColor() : String {
        var backgroundColor = userPreferences.getString("backgroundColorPlayer$player")
        if (backgroundColor.isNullOrEmpty()){
            // strip the offset from the player number to index the default colors
            var colorIndex = player
            // Removes the first matching offset from the player number: 105 gives 5, 34 gives 4,
            // 23 gives 3, 12 gives 2 and 7 stays 7. The result indexes definedColors directly.
            if (colorIndex >= 100) {
                colorIndex -= 100
            } else if (colorIndex >= 30) {
                colorIndex -= 30
            } else if (colorIndex >= 20) {
                colorIndex -= 20
            } else if (colorIndex >= 10) {
                colorIndex -= 10
            }
            backgroundColor = CounterSettingsUpdateFragment.definedColors[colorIndex]
            userPreferences.savePreference("backgroundColorPlayer$player",backgroundColor)
        }
        return backgroundColor
    }

    /**
     * A null background is the unselected state; once all rows are cleared, the plus and minus
     * buttons act on life.
     */
    private fun clearCounterSelections(){
        countersValues.keys.forEach{ counter ->
            val counterLinearLayout = view?.findViewWithTag<View>(counter + "LinearLayout") as? LinearLayout
            counterLinearLayout?.background = null
        }
    }

    /**
     * Toggles one row: tapping a selected row deselects it, and tapping another row clears all
     * others first, so taps leave at most one row selected.
     */
    private fun didTapCounter(counterLinearLayout: LinearLayout){
        if (counterLinearLayout.background != null){
            counterLinearLayout.background = null
        } else {
            clearCounterSelections()
            counterLinearLayout.background = resources.getDrawable(R.drawable.transparent_border_white_1dp, null)
        }
    }

    /**
     * Shows the map value first, then replaces view and map with the persisted decimal string when
     * one exists, so both agree after loading.
     */
    private fun configureLifeCounters(){
        requireView().findViewById<TextView>(R.id.lifeCountersTextView).text = countersValues["lifeCounters"].toString()

        val lifeCounters = getCounters("lifeCounters")
        if (lifeCounters != "") {
            requireView().findViewById<TextView>(R.id.lifeCountersTextView).text = lifeCounters
            countersValues["lifeCounters"] = lifeCounters.toInt()
        }
    }

    /**
     * Life is skipped because configureLifeCounters handles it. Visible rows get their persisted
     * value and a tap listener; hidden rows become GONE and get an empty listener, which replaces
     * any toggle listener set while they were shown.
     */
    private fun configureCounters(counter:String) {
        if (counter == countersValues.keys.first())
        {
            return
        }

        val counterLinearLayout = view?.findViewWithTag<View>(counter + "LinearLayout") as? LinearLayout
        
        if (canShowCounters(counter)){    

            val counterTextView = view?.findViewWithTag<View>(counter + "TextView") as? TextView

            counterLinearLayout?.visibility = View.VISIBLE

            counterTextView?.text = countersValues[counter].toString()

            val counterValue = getCounters(counter)
            
            if (counterValue != "") {
                counterTextView?.text = counterValue
                countersValues[counter] = counterValue.toInt()
            }

            counterLinearLayout?.setOnClickListener {
                didTapCounter(counterLinearLayout)
            }
        } else{
            counterLinearLayout?.visibility = View.GONE
            counterLinearLayout?.setOnClickListener{}
        }
    }

    /**
     * Keys look like "lifeCountersPlayer3"; persistCounters writes the value as a decimal string,
     * which the configure methods read back with toInt.
     */
    private fun getCounters(counterText:String) : String {
        return userPreferences.getString("${counterText}Player$player")
    }

    private fun persistCounters(counter: String, value: Int) {
        userPreferences.savePreference("${counter}Player$player", value.toString())
    }

    /**
     * True when the counter's row carries a selection background; always false for life, which has
     * no selectable row.
     */
    private fun isChangingCounters(counter:String) : Boolean {
        
        if (counter == countersValues.keys.first())
        {
            return false
        }

        val counterLinearLayout = view?.findViewWithTag<View>(counter + "LinearLayout")  as? LinearLayout
        return counterLinearLayout?.background != null

    }

    /**
     * The flag key is "show", the capitalized counter name, "Player" and the number, for example
     * "showInfectCountersPlayer2".
     */
    private fun canShowCounters(counterText:String) : Boolean {
        val capitalizedCounterText = counterText.capitalize()
        return userPreferences.getBoolean("show${capitalizedCounterText}Player$player")
    }

    private fun getPersistedOrientation(): Orientation {

        var orientation = userPreferences.getString("orientationPlayer$player")

        // An empty stored value falls back to "0", which is parsed as a Float and mapped through
        // Orientation.from.
        if (orientation == ""){
            orientation = "0"
        }

        return Orientation.from(orientation.toFloat())
    }

    private fun configureOrientation(){

        // Pegar a nova orientação
        val newOrientation = getPersistedOrientation()

        // Se a orientação anterior era da mesma medida que a atual vai ser aplicada ela apenas
        if (changedOrientation(newOrientation))
        {
            // Width and height are swapped only when moving between the upright pair and the side
            // pair, so the rotated layout covers the same box.
            val mainRelativeLayout = requireView().findViewById<RelativeLayout>(R.id.mainRelativeLayout)

            val height = mainRelativeLayout.height
            val width = mainRelativeLayout.width

            // swap width and height of the layout
            mainRelativeLayout.layoutParams = FrameLayout.LayoutParams(height, width)

            if (newOrientation != Orientation.UPSTANDING && newOrientation != Orientation.UPSIDE_DOWN) {
                // move the rotated layout back over the parent's area
                val distance = ((width - height) / 2).toFloat()
                // Example: width 400 and height 600 give a distance of -100, moving the view 100
                // left and 100 down; the integer division happens before the conversion, so width
                // 401 gives -99.
                mainRelativeLayout.translationX = distance
                mainRelativeLayout.translationY = -distance
            } else
            {
                // Upright orientations clear any offset left over from a side orientation.
                mainRelativeLayout.translationX = 0f
                mainRelativeLayout.translationY = 0f
            }
        }

        // The rotation is applied even when no swap happened; UPSTANDING to UPSIDE_DOWN, for
        // example, changes only the angle.
        requireView().findViewById<RelativeLayout>(R.id.mainRelativeLayout).rotation = newOrientation.value

        // deixar a nova como a atual
        currentOrientation = newOrientation
    }

    /**
     * Returns false when both orientations are LEFT or RIGHT, or when both are UPSTANDING or
     * UPSIDE_DOWN, and true for a mix such as UPSTANDING to LEFT, which is when
     * configureOrientation swaps width and height.
     */
    private fun changedOrientation(newOrientation: Orientation): Boolean {
        return (currentOrientation != Orientation.LEFT && currentOrientation != Orientation.RIGHT ||
                newOrientation != Orientation.LEFT && newOrientation != Orientation.RIGHT) &&
                (currentOrientation != Orientation.UPSTANDING && currentOrientation != Orientation.UPSIDE_DOWN ||
                newOrientation != Orientation.UPSTANDING && newOrientation != Orientation.UPSIDE_DOWN)
    }
}
