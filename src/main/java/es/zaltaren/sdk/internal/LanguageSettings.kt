/*
 * Holds the default shared preferences and the key under which the SDK stores the last seen
 * language.
 */
package es.zaltaren.sdk.internal

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

internal class LanguageSettings(val context: Context) {
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    val languageKey = "zaltaren_sdk_current_language"
}
