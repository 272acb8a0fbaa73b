/*
 * Asks the user whether to keep the top card of a simulated deck on top or move it to the bottom,
 * showing that card's image. The host activity, cast in onAttach, supplies the card through
 * topCard. It receives one of three callbacks: top for the positive button, bottom for the
 * negative one, and cancel for the neutral one.
 */
package br.com.pelrivo.view.fragments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.webkit.URLUtil
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeckCard

import com.squareup.picasso.Picasso

class SimulatorScryFragment : DialogFragment() {
    interface SimulatorScryFragmentListener {
        val topCard: UserDeckCard
        fun onDialogTopClick()
        fun onDialogBottomClick()
        fun onDialogCancelClick()
    }
    private lateinit var listener: SimulatorScryFragmentListener

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            this.listener = context as SimulatorScryFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement SimulatorScryFragmentListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity(), R.style.AlertDialogTheme)
        val layoutInflater = requireActivity().layoutInflater
        // Inflated with a null parent because the AlertDialog supplies the container once setView
        // is called.
        val dialogLayout = layoutInflater.inflate(R.layout.dialog_simulator_scry, null)
        val imgCard: ImageView = dialogLayout.findViewById(R.id.scry_dialog_card_image)


        this.listener.topCard.let { card ->
            if (URLUtil.isValidUrl(card.imageURL)) {
                Picasso.get()
                    .load(card.imageURL)
                    .placeholder(R.drawable.ic_cardback)
                    .into(imgCard)
            }
        }

        builder.setView(dialogLayout)
            .setCustomTitle(layoutInflater.inflate(R.layout.dialog_simulator_scry_title, null))
            .setMessage(getString(R.string.simulator_scry_ask))
            .setPositiveButton(getString(R.string.simulator_scry_top)) { _, _ ->
                listener.onDialogTopClick()
            }
            .setNegativeButton(getString(R.string.simulator_scry_bottom)) { _, _ ->
                listener.onDialogBottomClick()
            }
            .setNeutralButton(getString(R.string.cancel_message)) { _, _ ->
                listener.onDialogCancelClick()
            }
        return builder.create()
    }
}
