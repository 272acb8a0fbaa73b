package br.com.pelrivo.utils

/**
 * Utilities for strings
 */

class StringUtils {

    /**
     * Returns a string with all the words capitalize.
     */
    companion object {
        /**
         * Each word gets a trailing space, so "aB cD" becomes "Ab Cd " and empty input gives " ".
         */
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
