/*
 * Shows one player's life and infect counters, keeps them in user preferences under keys ending in
 * the player number, and reports each change through the host activity's event logger. After the
 * view is created, click listeners are attached and then any stored values replace the defaults,
 * so player must be set before the view exists or the wrong keys are read. Every button handler
 * follows the same path: change the in-memory field, log an event, persist the new value, then
 * rewrite the matching TextView. Public reset and background methods let the hosting code drive
 * the same state from outside.
 */
package br.com.pelrivo.view.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import br.com.pelrivo.R
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.BackgroundsActivity
import br.com.pelrivo.view.activities.LifeCounterActivity

import com.squareup.picasso.Picasso

open class CounterFragment : Fragment() {
    /**
     * Current life total, starting at 20 until a stored value or a reset replaces it; written back
     * as text on each change.
     */
    var lifeCounters = 20
    /**
     * Suffix for every preference key this fragment reads or writes; values of 10 and above are
     * shortened by getPlayerNormalized only for the default name.
     */
    var player = 1
    /**
     * Private, so it changes only through the infect buttons, stored values and resetValues.
     */
    private var infectCounters = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_counter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both steps call requireView, which works from here on; listeners are set first, then
        // stored counts are loaded.
        configureListeners()
        configureCounters()
    }

    private fun configureCounters() {
        // This local val shadows the field, so the field is updated below through this.
        val lifeCounters = UserPreferencesUtils(requireActivity().applicationContext).getString("lifeCountersPlayer${player}")

        // An empty string leaves the field and the TextView unchanged; otherwise the text is shown
        // as is and parsed, and toInt throws if it is not a whole number.
        if (lifeCounters != "") {
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters
            this.lifeCounters = lifeCounters.toInt()
        }

        val infectCounters = UserPreferencesUtils(requireActivity().applicationContext).getString("infectCountersPlayer${player}")

        if (infectCounters != "") {
            requireView().findViewById<TextView>(R.id.infectCounterTextView).text = infectCounters
            this.infectCounters = infectCounters.toInt()
        }
    }

    private fun logCustomEvent(name: String) {
        logCustomEvent(name, null)
    }

    /**
     * The cast requires the host activity to be a LifeCounterActivity and fails otherwise.
     */
    private fun logCustomEvent(name: String, params: Map<String, String>?) {
        (activity as LifeCounterActivity).logCustomEvent(name, params)
    }

    /**
     * No bounds are applied in any handler, so both counts can go below zero.
     */
    private fun configureListeners() {
        requireView().findViewById<TextView>(R.id.minusOneInfectTextView).setOnClickListener {
            infectCounters--
            logCustomEvent("update_infect_counter", mapOf("value" to "-1"))
            persistInfectCounters(infectCounters)
            requireView().findViewById<TextView>(R.id.infectCounterTextView).text = infectCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.moreOneInfectTextView).setOnClickListener {
            infectCounters++
            logCustomEvent("update_infect_counter", mapOf("value" to "+1"))
            persistInfectCounters(infectCounters)
            requireView().findViewById<TextView>(R.id.infectCounterTextView).text = infectCounters.toString()
        }

        // These two buttons change life by one, like minusOneTextView and moreOneTextView, but log
        // a different event name.
        requireView().findViewById<TextView>(R.id.moreTextView).setOnClickListener {
            lifeCounters++
            logCustomEvent("update_inline_counter", mapOf("value" to "+1"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.minusTextView).setOnClickListener {
            lifeCounters--
            logCustomEvent("update_inline_counter", mapOf("value" to "-1"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.minusOneTextView).setOnClickListener {
            lifeCounters--
            logCustomEvent("update_counter", mapOf("value" to "-1"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.moreOneTextView).setOnClickListener {
            lifeCounters++
            logCustomEvent("update_counter", mapOf("value" to "+1"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        // Example: from 20 this gives 15, stores the text 15 and shows 15.
        requireView().findViewById<TextView>(R.id.minusFiveTextView).setOnClickListener {
            lifeCounters -= 5
            logCustomEvent("update_counter", mapOf("value" to "-5"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.moreFiveTextView).setOnClickListener {
            lifeCounters += 5
            logCustomEvent("update_counter", mapOf("value" to "+5"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.minusTenTextView).setOnClickListener {
            lifeCounters -= 10
            logCustomEvent("update_counter", mapOf("value" to "-10"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.moreTenTextView).setOnClickListener {
            lifeCounters += 10
            logCustomEvent("update_counter", mapOf("value" to "+10"))
            persistLifeCounters(lifeCounters)
            requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        }

        requireView().findViewById<TextView>(R.id.selectBackgroundTextView).setOnClickListener {
            logCustomEvent("show_backgrounds")
            val intent = Intent(this.activity, BackgroundsActivity::class.java)
            // The request code is 2 for CounterHeadDownFragment instances and 1 otherwise; it is
            // sent both as an extra and as the startActivityForResult request code.
            val requestCode = if (this is CounterHeadDownFragment) 2 else 1
            intent.putExtra("requestCode", requestCode)
            startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Returns the stored name, or a default built from the normalized player number when none is
     * saved; for example, player 12 gives Player 2.
     */
    fun getName(): String {
        val name = UserPreferencesUtils(requireActivity().applicationContext).getString("namePlayer${player}")
        return name.ifEmpty { "Player ${getPlayerNormalized(player)}" }
    }

    /**
     * Removes one offset of 20 or 10: 23 gives 3, 12 gives 2, 5 stays 5. The 20 check comes first,
     * so 23 is not reduced to 13.
     */
    private fun getPlayerNormalized(player: Int): String {
        return when {
            player >= 20 -> "${player - 20}"
            player >= 10 -> "${player - 10}"
            else -> "$player"
        }
    }

    /**
     * Writes the preference only; lifeCounters and the view are left as they are.
     */
    fun persistLifeCounters(value: Int) {
        UserPreferencesUtils(requireActivity().applicationContext).savePreference("lifeCountersPlayer${player}", value.toString())
    }

    private fun persistInfectCounters(counter: Int) {
        UserPreferencesUtils(requireActivity().applicationContext).savePreference("infectCountersPlayer${player}", counter.toString())
    }

    /**
     * key is resolved as a drawable resource name in this package and loaded into the background
     * ImageView.
     */
    fun updateBackgroundImage(key: String) {
        Picasso.get()
            .load(getDrawableFromAssets(key))
            .into(requireView().findViewById<ImageView>(R.id.backgroundImageView))
    }

    private fun getDrawableFromAssets(fileName: String): Int {
        // getIdentifier yields 0 when no drawable has that name, and a null context also yields 0.
        return context?.resources?.getIdentifier(fileName, "drawable", context?.packageName) ?: 0
    }

    /**
     * Sets life to initialValue and infect to 0, persisting both before redrawing both TextViews.
     */
    fun resetValues(initialValue: Int) {
        lifeCounters = initialValue
        infectCounters = 0
        persistLifeCounters(lifeCounters)
        persistInfectCounters(infectCounters)
        requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
        requireView().findViewById<TextView>(R.id.infectCounterTextView).text = infectCounters.toString()
    }

    /**
     * Like resetValues, but the infect counter, its stored value and its TextView stay untouched.
     */
    fun resetCounter(initialValue: Int) {
        lifeCounters = initialValue
        persistLifeCounters(lifeCounters)
        requireView().findViewById<TextView>(R.id.lifeCounterTextView).text = lifeCounters.toString()
    }
}
