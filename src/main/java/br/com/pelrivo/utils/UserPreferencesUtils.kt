package br.com.pelrivo.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Wraps the app's one preferences file, "<packageName>_preferences". A missing String reads as ""
 * and a missing Boolean as false.
 */
class UserPreferencesUtils(val context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    fun savePreference(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun savePreference(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    fun getBoolean(key: String): Boolean {
        return preferences.getBoolean(key, false)
    }

    fun contains(key: String): Boolean {
        return preferences.contains(key)
    }
}
