/*
 * Lets the user pick the language used for card searches and stores it in user preferences. The
 * display names in search_engine_languages and the codes in search_engine_languages_id are read as
 * parallel arrays matched by position. configureSpinner maps the stored code to a name to
 * preselect the spinner and fill the current-language label. updateSearchLanguage maps the
 * selected name back to a code before saving it.
 */
package br.com.pelrivo.view.activities

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import br.com.pelrivo.R
import br.com.pelrivo.model.general.configurations.UserConfiguration
import br.com.pelrivo.utils.DialogUtils
import br.com.pelrivo.utils.UserPreferencesUtils
import br.com.pelrivo.view.activities.base.BaseActivity

class SearchLanguageSelectionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setupCloseButton()
        title = getString(R.string.search_language_title)

        this.verifyInternetAndLoadView {
            setContentView(R.layout.activity_search_language_selection)
            this.setupBackButton()

            this.configureSpinner()
        }
    }

    override fun onResume() {
        super.onResume()
        logScreenView("SearchLanguageSelection", "SearchLanguageSelectionActivity")
    }

    private fun configureSpinner() {
        ArrayAdapter.createFromResource(
            this,
            R.array.search_engine_languages,
            R.layout.spinner_item
        ).also { adapter ->
            adapter.setDropDownViewResource(R.layout.spinner_item)
            findViewById<Spinner>(R.id.languagesSpinner).adapter = adapter
        }

        // obter o idioma atual das preferencias do usuario
        val supportedLanguages = resources.getStringArray(R.array.search_engine_languages)
        val supportedLanguagesIds = resources.getStringArray(R.array.search_engine_languages_id)
        val userPreferencesUtils = UserPreferencesUtils(applicationContext)
        val storedLanguageId = userPreferencesUtils.getString(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value)
        // indexOf gives -1 when the stored code is missing from the array, and getOrNull below
        // then yields null, leaving the label empty.
        val index = supportedLanguagesIds.indexOf(storedLanguageId)
        findViewById<Spinner>(R.id.languagesSpinner).setSelection(index)

        val label = supportedLanguages.getOrNull(index)
        val currentLanguageTextView = findViewById<TextView>(R.id.currentLanguageTextView)
        currentLanguageTextView.text = label
    }

    fun updateSearchLanguage (view: View) {
        // salvar os dados em preferencias do usuario
        val supportedLanguages = resources.getStringArray(R.array.search_engine_languages)
        val supportedLanguagesIds = resources.getStringArray(R.array.search_engine_languages_id)
        val selectedValue = findViewById<Spinner>(R.id.languagesSpinner).selectedItem.toString()
        // The selected label is turned back into a code by its position in the names array. A
        // label not found there makes getOrNull return null, so nothing is saved and no dialog
        // appears.
        val index = supportedLanguages.indexOf(selectedValue)
        val languageId = supportedLanguagesIds.getOrNull(index)

        languageId?.let { verifiedLang ->
            val userPreferencesUtils = UserPreferencesUtils(applicationContext)
            // SearchCardActivity compares this saved code with "en" when deciding whether to
            // suggest an English search.
            userPreferencesUtils.savePreference(UserConfiguration.CURRENT_SEARCH_LANGUAGE.value, verifiedLang)

            val currentLanguageTextView = findViewById<TextView>(R.id.currentLanguageTextView)
            // Here index is at least zero, because getOrNull returned a code for it.
            currentLanguageTextView.text = supportedLanguages[index]

            val successMessage = getString(R.string.search_language_updated)
            DialogUtils.showSuccessDialog(this, successMessage)
        }
    }
}
