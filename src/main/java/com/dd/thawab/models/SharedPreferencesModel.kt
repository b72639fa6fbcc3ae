/*
 * Wraps the app's default SharedPreferences: defaultPrefs returns the store, and set writes one
 * typed value to it. Writes use apply(), so they show in memory at once and reach disk in the
 * background.
 */
package com.dd.thawab.models

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object SharedPreferencesModel {

    fun defaultPrefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Stores a String, Int, Boolean, Float or Long. A null value removes the key.
     */
    fun set(prefs: SharedPreferences, key: String, value: Any?) {
        val editor = prefs.edit()
        // Any other type throws before apply(), so nothing is written.
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Int -> editor.putInt(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Float -> editor.putFloat(key, value)
            is Long -> editor.putLong(key, value)
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
        editor.apply()
    }
}
