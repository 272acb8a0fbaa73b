/*
 * Shows a dialog that animates a six-sided die and then reports the rolled face. Opening the
 * dialog starts a roll at once, and the positive button starts another. startRollDice sets a step
 * counter and calls rollDice, which posts each face change to the UI thread and schedules its next
 * step on a new Timer until the counter reaches zero. The shared isRollingDice flag makes taps
 * during a roll do nothing.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import br.com.pelrivo.R
import br.com.pelrivo.view.activities.LifeCounterActivity
import br.com.pelrivo.view.activities.LifeCounterPremiumActivity
import java.util.Timer
import java.util.TimerTask
import org.jetbrains.anko.runOnUiThread

class DiceRollFragment : DialogFragment() {

    /**
     * Face drawables in pip order, so a face's position plus one is its pip count.
     */
    val values = mutableListOf<Int>()
    private var diceImageView: ImageView? = null
    var titleTextView: TextView? = null
    private var isRollingDice = false
    private var counter = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        values.apply {
            add(R.drawable.dice1)
            add(R.drawable.dice2)
            add(R.drawable.dice3)
            add(R.drawable.dice4)
            add(R.drawable.dice5)
            add(R.drawable.dice6)
        }

        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_dice_roll, null)
        diceImageView = view.findViewById(R.id.diceImageView)
        titleTextView = view.findViewById(R.id.dice_roll_title)
        // The positive button gets a null listener here and its real one in the show listener,
        // because a listener set on the shown button keeps the dialog open after each tap.
        val alertDialog = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
            .setView(view)
            .setPositiveButton(R.string.dice_roll_again, null)
            .setNegativeButton(R.string.close_button_message) { _, _ ->
                logCustomEvent("dice_roll_dismiss")
            }.create()

        alertDialog.setOnShowListener {
            alertDialog.getButton(Dialog.BUTTON_POSITIVE)?.setOnClickListener {
                logCustomEvent("dice_roll_relaunch")
                startRollDice()
            }
        }
        startRollDice()
        return alertDialog
    }

    private fun logCustomEvent(name: String) {
        // Events reach only these two host activity types; any other host drops them.
        if (activity is LifeCounterActivity) (activity as LifeCounterActivity).logCustomEvent(name)
        if (activity is LifeCounterPremiumActivity) (activity as LifeCounterPremiumActivity).logCustomEvent(name)
    }

    private fun startRollDice() {
        if (!isRollingDice) {
            titleTextView?.text = getString(R.string.dice_roll_title)
            // Starting at 25 gives 25 faces with 24 waits of 100 ms between them, about 2.4 s per
            // roll.
            counter = 25
            rollDice()
        }
    }

    // Shows a random face, then reschedules itself every 100 ms until the counter runs out.
    internal fun rollDice() {
        counter--
        isRollingDice = true

        // counter changes on the calling thread, which is a Timer thread after the first step,
        // while view work is posted to the UI thread; with no context nothing is posted and the
        // roll stops.
        context?.runOnUiThread {
            val diceFace = values.random()

            diceImageView?.setImageResource(diceFace)
            if (counter == 0) {
                // indexOf returns the first match, so for example dice4 gives 3, which is shown as
                // 4.
                val rollIndex = values.indexOf(diceFace)
                titleTextView?.text = String.format(getString(R.string.dice_rolled), +rollIndex + 1)
                isRollingDice = false
            } else {
                val timer = Timer()
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        // Each step's timer ends with its one task, so its thread does not linger.
                        timer.cancel()
                        rollDice()
                    }
                }, 100)
            }
        }
    }
}
