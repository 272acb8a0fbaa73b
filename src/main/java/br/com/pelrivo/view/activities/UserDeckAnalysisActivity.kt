/*
 * Shows an analysis screen for one UserDeck passed as a parcelable intent extra: card counts, a
 * legality result and a pie chart of main-deck quantities per card type. Once the internet check
 * passes, onCreate inflates the layout, builds the chart and fills the counts. getDataSet, called
 * from configureChart, fills two parallel lists that the chart colours and the slice-tap handler
 * both read by index. Tapping a slice opens a dialog naming the deck, the card count and the type.
 */
package br.com.pelrivo.view.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.model.firebase.UserDeck
import br.com.pelrivo.model.firebase.UserDeckCard
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.view.activities.base.BaseActivity

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

import kotlinx.android.synthetic.main.activity_user_deck_analysis.*

import java.text.DecimalFormat

class UserDeckAnalysisActivity : BaseActivity(), OnChartValueSelectedListener {

    companion object {
        private const val USER_DECK = "userDeck"

        /**
         * Callers should build the launch intent here so the extra key matches the one onCreate
         * reads.
         */
        fun newIntent(context: Context, userDeck : UserDeck) : Intent {
            val intent = Intent(context, UserDeckAnalysisActivity::class.java).apply {
                putExtra(USER_DECK, userDeck)
            }
            return intent
        }
    }

    /**
     * Appended in step with arrayOfValues, so the same index refers to the same card type in both
     * lists.
     */
    private val arrayOfTypes : ArrayList<LegendEntry> = ArrayList()
    private val arrayOfValues : ArrayList<PieEntry> = ArrayList()
    private var userDeck : UserDeck? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupCloseButton()
        setTitle(getString(R.string.deck_analysis))

        // May be null; setDeckData then leaves the counts unset and the chart gets no entries.
        userDeck = intent.extras?.getParcelable(USER_DECK)

        // The layout is inflated only inside this callback, so the view references in setDeckData
        // and configureChart are used only after it runs.
        verifyInternetAndLoadView {
            setContentView(R.layout.activity_user_deck_analysis)

            deckNameTextView.text = userDeck?.name
            configureChart()
            setDeckData()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView(
            name = "UserDeckAnalysis",
            activity = "UserDeckAnalysisActivity"
        )
    }

    private fun setDeckData(){
        userDeck?.let {
            val deck = it
            maindeckValueTextView.text = String.format(getString(R.string.deckanalysis_quantity_cards), deck.mainDeckQuantityCards())
            landsValueTextView.text = deck.getQuantityLands().toString()
            creaturesValueTextView.text = deck.getQuantityCreatures().toString()
            nonCreaturesValueTextView.text = deck.getQuantityNonCreatures().toString()
            sideboardValueTextView.text = String.format(getString(R.string.deckanalysis_quantity_cards), deck.sideboardQuantityCards())
            // isValid is read straight afterwards, so the rule check has to run first.
            deck.validateRules()
            legalityValueTextView.text = if (deck.isValid) "Legal" else "Ilegal"
        }
    }

    private fun configureChart() {

        // The transparent ring at 45 sits just outside the 40 hole.
        pieChart.holeRadius = 40f
        pieChart.transparentCircleRadius = 45f
        pieChart.description.isEnabled = false

        pieChart.legend.isEnabled = false
        pieChart.setOnChartValueSelectedListener(this)

        val dataSet = getDataSet()
        val data = PieData(dataSet)
        val pFormatter = PercentFormatter(pieChart)
        // The pattern has no decimal places, so a slice value of 7f shows as "7".
        pFormatter.mFormat = DecimalFormat("###,###,##0")

        data.setValueFormatter(pFormatter)
        data.setValueTextSize(11f)
        data.setValueTextColor(Color.BLACK)
        data.setValueTypeface(Typeface.DEFAULT_BOLD)

        pieChart.setEntryLabelColor(Color.BLACK)
        // Each slice takes its type's colour, the one its legend entry holds.
        dataSet.colors= arrayOfTypes.map { it.formColor }
        pieChart.data = data
        pieChart.animateY(1400, Easing.EaseInOutQuad)
    }

    private fun getDataSet(): PieDataSet {
        val typesStrings = listOf(
            getString(R.string.deckanalysis_type_instant),
            getString(R.string.deckanalysis_type_sorcery),
            getString(R.string.deckanalysis_type_artifact),
            getString(R.string.deckanalysis_type_creature),
            getString(R.string.deckanalysis_type_enchantment),
            getString(R.string.deckanalysis_type_land),
            getString(R.string.deckanalysis_type_planeswalker)
        )
        // Card types as stored on the cards, in the same order as the translated labels above
        val types = "Instant,Sorcery,Artifact,Creature,Enchantment,Land,Planeswalker".split(",")

        types.forEachIndexed { index, type ->
            val cards : List<UserDeckCard>? = userDeck?.mainDeck?.filter {
                // The match is a case-insensitive substring test, so an "Artifact Creature" counts
                // toward both Artifact and Creature, and the slice totals can exceed the main-deck
                // size.
                it.cardType.toLowerCase().contains(type.toLowerCase())
            }

            if (cards != null && cards.isNotEmpty()) {
                // The value is the summed quantity, for example cards with quantities 4 and 3 give
                // 7f; the type index is attached as the entry's data.
                arrayOfValues.add(PieEntry(cards.sumOf { it.quantityAsInt }.toFloat(), index))
                arrayOfTypes.add(LegendEntry().apply {
                    // The plural is formed by appending "s" whenever the summed quantity is above
                    // 1.
                    label = if (cards.sumOf { it.quantityAsInt } > 1) "${typesStrings[index]}s" else typesStrings[index]
                    // The colour is chosen by type index, not slice position, so a type keeps its
                    // colour even when earlier types have no cards.
                    formColor = getColors()[index]
                })
            }
        }

        pieChart.legend.setCustom(arrayOfTypes)

        val dataSet = PieDataSet(arrayOfValues, "")
        dataSet.setDrawIcons(false)
        dataSet.sliceSpace = 3f

        return dataSet
    }



    /**
     * Seven colours, one per entry of the types list in getDataSet and in the same order.
     */
    private fun getColors(): ArrayList<Int>  {
        val colors: ArrayList<Int> = ArrayList()

        colors.add(Color.rgb(0, 28, 245))
        colors.add(Color.rgb(234, 59, 247))
        colors.add(Color.rgb(128, 128, 128))
        colors.add(Color.rgb(146, 104, 60))
        colors.add(Color.rgb(235, 51, 35))
        colors.add(Color.rgb(239, 134, 51))
        colors.add(Color.rgb(117, 250, 76))

        return colors
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        if (e == null || h == null) {
            return
        }

        // The highlight x is used as the slice position, which matches the index into arrayOfTypes
        // because both lists grow together.
        val i: Int = h.x.toInt()
        val y = e.y.toInt()
        // getOrNull yields a null label rather than throwing if the position has no legend entry.
        val type = arrayOfTypes.getOrNull(i)?.label

        val msg = String.format(getString(R.string.deckanalysis_message), userDeck?.name ?: "", y, type)

        DialogUtils.showSuccessDialog(this, msg,getString(R.string.deck_analysis))
    }

    /**
     * Required by the listener interface; clearing a selection needs no action.
     */
    override fun onNothingSelected() {}
}
