package br.com.pelrivo.utils

import android.util.Patterns

class ValidationUtils {
    companion object {

        fun isEmailValid(email: String): Boolean {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches()
        }

        /**
         * Firebase Auth refuses passwords shorter than 6 characters.
         */
        fun isValidPassword(password: String): Boolean {
            return password.length >= 6
        }

        /**
         * True for digits only, e.g. "12"; "", "-1" and "1.5" are not numeric.
         */
        fun isNumeric(value: String): Boolean {
            return value.isNotEmpty() && value.all { it.isDigit() }
        }
    }
}
