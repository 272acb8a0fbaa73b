package br.com.pelrivo.utils

/**
 * Utilities for strings
 */

class StringUtils {

    /**
     * Returns a string with all the words capitalize.
     */
    companion object {
        fun capitalizeWords(str: String): String {
            var words = str.toLowerCase()
            val listWords = words.split(" ").toMutableList()
            words = ""
            listWords.forEach {
                words += "${it.capitalize()} "
            }
            return words.trimEnd()
        }

    }
}
