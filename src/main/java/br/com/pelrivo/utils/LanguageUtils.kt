/*
 * Maps the device locale to one of three short language keys, and looks up a display name by id in
 * two parallel string arrays.
 */
package br.com.pelrivo.utils

import android.content.Context
import br.com.pelrivo.R
import java.util.Locale

class LanguageUtils {
    companion object {

        val deviceLanguage: String
            get() {
                return when (Locale.getDefault().language.lowercase(Locale.getDefault())) {
                    in arrayOf("es", "spa") -> "es"
                    in arrayOf("pt", "por", "pt-br") -> "br"
                    else -> "en"
                }
            }

        fun getLanguageById(context: Context, id: String): String {

            val languages: Array<String> = context.resources.getStringArray(R.array.search_engine_languages)
            val languagesId: Array<String> = context.resources.getStringArray(R.array.search_engine_languages_id)

            val idx: Int = languagesId.indexOf(id)

            // An id missing from the ids array gives index -1, which getOrNull turns into null and
            // then into an empty string.
            return languages.getOrNull(idx) ?: ""
        }
    }
}
