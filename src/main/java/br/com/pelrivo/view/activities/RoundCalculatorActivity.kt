/*
 * Turns a typed player count into a number of rounds. Every text change calls calculate, which
 * parses the field, logs an analytics event with the value and picks the round count from a fixed
 * table of player ranges, writing it as text into the result view. A blank field shows 0 and any
 * count above 3000 shows 13. Tapping the main layout hides the keyboard.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import br.com.pelrivo.R
import br.com.pelrivo.view.activities.base.BaseMenuActivity

class RoundCalculatorActivity : BaseMenuActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_round_calculator)
        title = this.getString(R.string.menu_round_calculator)
        configureListener()
        // Focus goes to the input so the user can type the count at once.
        findViewById<EditText>(R.id.quantity_players_edittext).requestFocus()

    }

    override fun onResume() {
        super.onResume()
       logScreenView("RoundCalculator", "RoundCalculatorActivity")
        
    }

    private fun configureListener() {

        this.findViewById<EditText>(R.id.quantity_players_edittext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Recalculates on every keystroke, so partial values are logged as well. Typing "64"
            // logs 6 and then 64.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                calculate()
            }
        })

        findViewById<ConstraintLayout>(R.id.layoutMain).setOnClickListener { 
            // currentFocus is null when no view has focus. A new View is passed in that case so
            // hideKeyboard always gets a non-null argument.
            hideKeyboard(currentFocus ?: View(this))
        }

    }

    private fun calculate() {

        // Blank or empty text skips parsing and logging and falls to the branch that shows 0.
        if (this.findViewById<EditText>(R.id.quantity_players_edittext).text.isNotBlank()) {
            val quantityPlayers = this.findViewById<EditText>(R.id.quantity_players_edittext).text.toString().toInt()
            logCustomEvent("value_changed", mapOf("value" to quantityPlayers.toString()))

            // Counts above 3000 are capped at 13, the same result as the last table range,
            // 2273..3000.
            if (quantityPlayers > 3000) {

                this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "13"

            } else {

                // Number of rounds by player count
                if (quantityPlayers in 0..1) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "0"
                } else if (quantityPlayers == 2) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "1"
                } else if (quantityPlayers in 3..4) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "2"
                } else if (quantityPlayers in 5..8) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "3"
                } else if (quantityPlayers in 9..16) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "4"
                } else if (quantityPlayers in 17..32) {
                    // Up to 128 players the ranges double, so n players need r rounds when 2^(r-1)
                    // < n ≤ 2^r. For example, 20 players fall in 17..32 and show 5.
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "5"
                } else if (quantityPlayers in 33..64) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "6"
                } else if (quantityPlayers in 65..128) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "7"
                } else if (quantityPlayers in 129..212) {
                    // From here the range limits are fixed table values rather than powers of two,
                    // so changing a limit means editing that branch and the neighbouring one.
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "8"
                } else if (quantityPlayers in 213..384) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "9"
                } else if (quantityPlayers in 385..672) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "10"
                } else if (quantityPlayers in 373..1248) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "11"
                } else if (quantityPlayers in 1249..2272) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "12"
                } else if (quantityPlayers in 2273..3000) {
                    this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "13"
                }

            }

        } else {
            // Clearing the field resets the result to 0, so the result for an earlier value does
            // not stay on screen.
            this.findViewById<TextView>(R.id.quantity_rounds_textview).text = "0"
        }

    }

}
