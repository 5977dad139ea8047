package es.zaltaren.sdk.internal

import java.util.Locale

/**
 * The language the SDK asks the server for (Accept-Language): the device's current locale.
 */
internal object LanguageProvider {
    /**
     * A BCP 47 tag such as "es-ES"; null when the locale names no language.
     */
    @JvmStatic
    fun getCurrentLanguage(): String? {
        val locale = Locale.getDefault()
        return if (locale.language.isNullOrEmpty()) null else locale.toLanguageTag()
    }
}
