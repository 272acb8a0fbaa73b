package br.com.pelrivo.view.activities

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.FeedFilterConfiguration
import br.com.pelrivo.model.general.configurations.NewsSourceConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity

/**
 * Esta activity é a responsável por exibir/gerenciar todas as configurações de fontes de News.
 *
 * @constructor Cria uma `NewsConfigurationActivity` com todos os atributos já inicializados.
 */
class NewsConfigurationActivity : BaseActivity() {
    /**
     * Método responsável por realizar o onCreate da `NewsConfigurationActivity`.
     *
     * @param savedInstanceState Bundle que representa a `NewsConfigurationActivity`, caso seja
     *  necessário restarar algum estado.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Every view lookup below needs the layout, so nothing touches views until setContentView
        // has run inside this callback.
        super.onCreate(savedInstanceState)

        setupCloseButton()
        title = getString(R.string.configuration_stores_title)

        verifyInternetAndLoadView {
            setContentView(R.layout.activity_news_configuration)
            // Switch states are loaded before listeners are attached. Setting isChecked here
            // therefore fires no listener, so no event is logged and no preference is saved again.
            verifyOptionsVisibility()
            configureTexts()
            configureSwitches()
            configureListeners()
        }
    }

    /**
     * Método usado para realizar o tracking (Analytics) do ecrã.
     */
    override fun onResume() {
        super.onResume()
        logScreenView(
            "NewsConfiguration",
            "NewsConfigurationActivity"
        )
    }

    /**
     * Método que esconde caso seja necessário, da tela, as opções de configuração de News.
     */
    private fun verifyOptionsVisibility() {
        // Row visibility comes from the NewsSourceConfiguration keys, while switch state comes
        // from the FeedFilterConfiguration keys. A row hidden with GONE takes no space, but its
        // switch keeps its loaded state and still counts in validateMinimumCheckedItems.
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.CARDS_REALM.value)) {
            //esconde opção CardsRealm
            findViewById<LinearLayout>(R.id.cardsRealmLinearLayout).visibility = View.GONE
        }

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.CHANNEL_FIREBALL.value)) {
            //esconde opção ChannelFireball
            findViewById<LinearLayout>(R.id.channelFireballLinearLayout).visibility = View.GONE
        }

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.LIGAMAGIC.value)) {
            //esconde opção LigaMagic
            findViewById<LinearLayout>(R.id.ligamagicLinearLayout).visibility = View.GONE
        }

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.MTG_GOLDFISH.value)) {
            //esconde opção GoldFish
            findViewById<LinearLayout>(R.id.goldFishLinearLayout).visibility = View.GONE
        }

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.SCG.value)) {
            //esconde opção SCG
            findViewById<LinearLayout>(R.id.scgLinearLayout).visibility = View.GONE
        }

        if (!userPreferencesUtils.getBoolean(NewsSourceConfiguration.MYP.value)) {
            //esconde opção MypCards
            findViewById<LinearLayout>(R.id.mypCardsLinearLayout).visibility = View.GONE
        }
    }

    /**
     * Método que atualiza o "corpo" de todas as configurações.
     */
    private fun configureTexts() {
        // Store names are literals. The shared description string gets the store name as its only
        // format argument.
        findViewById<TextView>(R.id.textViewLigamagic).text = "LigaMagic"
        findViewById<TextView>(R.id.textViewLigamagicDescription).text =
            (getString(R.string.configuration_stores_description)).format("LigaMagic")

        findViewById<TextView>(R.id.textViewMTGGoldFish).text = "MTGGoldFish"
        findViewById<TextView>(R.id.textViewMTGGoldFishDescription).text =
            (getString(R.string.configuration_stores_description)).format("MTGGoldFish")

        findViewById<TextView>(R.id.textViewCardsRealm).text = "CardsRealm"
        findViewById<TextView>(R.id.textViewCardsRealmDescription).text =
            (getString(R.string.configuration_stores_description)).format("CardsRealm")

        findViewById<TextView>(R.id.textViewSCG).text = "StarCityGames"
        findViewById<TextView>(R.id.textViewSCGDescription).text =
            (getString(R.string.configuration_stores_description)).format("StarCityGames")

        findViewById<TextView>(R.id.textViewChannelFireball).text =
            "ChannelFireball"
        findViewById<TextView>(R.id.textViewChannelFireballDescription).text =
            (getString(R.string.configuration_stores_description)).format("ChannelFireball")

        findViewById<TextView>(R.id.textViewMypCards).text = "MypCards"
        findViewById<TextView>(R.id.textViewMypCardsDescription).text =
            (getString(R.string.configuration_stores_description)).format("MypCards")
    }

    /**
     * Método que atualiza o valor dos "switches" que representam cada uma das configurações, isto é,
     * enquanto o usuário não atualiza alguma, os valores salvos 'on-device' são exibidos.
     */
    private fun configureSwitches() {
        // This reads through the FeedFilterConfiguration values, but the listeners save under
        // literal keys. The two must name the same preference for a saved choice to show here on
        // the next visit.
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        findViewById<Switch>(R.id.switchLigamagic).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.LIGAMAGIC.value)

        findViewById<Switch>(R.id.switchMTGGoldFish).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.MTG_GOLDFISH.value)

        findViewById<Switch>(R.id.switchCardsRealm).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.CARDS_REALM.value)

        findViewById<Switch>(R.id.switchSCG).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.SCG.value)

        findViewById<Switch>(R.id.switchChannelFireball).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.CHANNEL_FIREBALL.value)

        findViewById<Switch>(R.id.switchMypCards).isChecked =
            userPreferencesUtils.getBoolean(FeedFilterConfiguration.MYP.value)
    }

    /**
     * Método que configura os listeners de todos os switches, definindo o que fazer
     * quando o seu estado/valor é alterado.
     */
    private fun configureListeners() {
        // Each listener logs before deciding. A rejected uncheck is still logged, and the forced
        // recheck logs a second event with value true.
        findViewById<Switch>(R.id.switchLigamagic).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_ligamagic", mapOf("value" to isChecked.toString()))
            // The lambda's own button argument is ignored, and the switch is looked up again by
            // id.
            val switch = findViewById<Switch>(R.id.switchLigamagic)
            switchStatusChanged(switch, isChecked, "preferences_news_ligamagic")
        }

        findViewById<Switch>(R.id.switchMTGGoldFish).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_mtggoldfish", mapOf("value" to isChecked.toString()))
            val switch = findViewById<Switch>(R.id.switchMTGGoldFish)
            switchStatusChanged(
                switch,
                isChecked,
                "preferences_news_mtggoldfish"
            )
        }

        findViewById<Switch>(R.id.switchCardsRealm).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_cardshealm", mapOf("value" to isChecked.toString()))
            val switch = findViewById<Switch>(R.id.switchCardsRealm)
            switchStatusChanged(
                switch,
                isChecked,
                "preferences_news_cardsrealm"
            )
        }

        findViewById<Switch>(R.id.switchSCG).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_scg", mapOf("value" to isChecked.toString()))
            val switch = findViewById<Switch>(R.id.switchSCG)
            switchStatusChanged(switch, isChecked, "preferences_news_scg")
        }

        findViewById<Switch>(R.id.switchChannelFireball).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_channelfireball", mapOf("value" to isChecked.toString()))
            val switch = findViewById<Switch>(R.id.switchChannelFireball)
            switchStatusChanged(
                switch,
                isChecked,
                "preferences_news_channelfireball"
            )
        }

        findViewById<Switch>(R.id.switchMypCards).setOnCheckedChangeListener { _, isChecked ->
            logCustomEvent("switch_mypcards", mapOf("value" to isChecked.toString()))
            val switch = findViewById<Switch>(R.id.switchMypCards)
            switchStatusChanged(switch, isChecked, "preferences_news_mypcards")
        }
    }

    /**
     * Método que atualiza o estado de um switch e valida que pelo menos 1 está marcado.
     *
     * @param switch [Switch] que representa a opção que deve ser atualizada.
     * @param isChecked [Boolean] que representa qual o valor da opção deve ser utilizada.
     * @param key [String] que representa o nome com que a opção é salva 'on-disk'.
     */
    private fun switchStatusChanged(switch: Switch, isChecked: Boolean, key: String) {
        // Only unchecking is checked. When the listener fires, the switch already shows unchecked,
        // so the count reflects the state after the change.
        if (!isChecked && !validateMinimumCheckedItems()) {
            DialogUtils.showOkDialog(
                this,
                getString(R.string.configuration_stores_error),
                getString(R.string.title_ops)
            )
            // This fires the listener again with isChecked true, which takes the else branch and
            // saves true. A rejected uncheck never stores false.
            switch.isChecked = true
        } else {
            val userPreferencesUtils = UserPreferencesUtils(applicationContext)
            userPreferencesUtils.savePreference(key, isChecked)
        }
    }

    /**
     * Método que verifica se pelo menos 1 switch de News está selecionada, o que é uma condição
     * necessária para a utilização do app.
     *
     * @return [Boolean] que representa se ao menos 1 switch de News está marcado.
     */
    private fun validateMinimumCheckedItems(): Boolean {
        // Hidden rows still count here. For example, with only LigaMagic and MypCards on,
        // unchecking LigaMagic gives a count of 0 and is rejected, because MypCards is not
        // counted.
        val itemsIsMarkedCount = arrayOf(
            findViewById<Switch>(R.id.switchLigamagic).isChecked,
            findViewById<Switch>(R.id.switchMTGGoldFish).isChecked,
            findViewById<Switch>(R.id.switchCardsRealm).isChecked,
            findViewById<Switch>(R.id.switchSCG).isChecked,
            findViewById<Switch>(R.id.switchChannelFireball).isChecked
            //MypCards não entra na contagem.
        ).count {
            it
        }

        // Any one of the five counted switches is enough.
        return itemsIsMarkedCount > 0
    }
}
