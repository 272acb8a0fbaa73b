package br.com.pelrivo.view.fragments

import android.os.Bundle
import android.view.View

/**
 * Player 2's counter, shown upside down. Presetting player = 2 before the view exists makes the
 * parent read and write the player-2 keys (lifeCountersPlayer2, ...) and, being this class, use
 * background request code 2.
 */
class CounterHeadDownFragment : CounterFragment() {
    init {
        player = 2
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.rotation = 180f
    }
}
