/*
 * Keeps the app's two user settings, dark mode and language, in plain shared preferences and
 * exposes each as a StateFlow that starts from the stored value, so a restart brings them back.
 * The setters write the file with apply and publish the new value at once.
 */
package com.weltaza.medisupply.mobile.data.local

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppPreferences(context: Context) {

    private val preferencias = context.getSharedPreferences("medisupply_prefs", Context.MODE_PRIVATE)

    private val _isDarkMode = MutableStateFlow(preferencias.getBoolean(MODO_OSCURO, false))
    val isDarkMode: StateFlow<Boolean> = _isDarkMode

    /** Código del idioma elegido; "es" mientras no se haya elegido otro. */
    private val _language = MutableStateFlow(preferencias.getString(IDIOMA, null) ?: "es")
    val language: StateFlow<String> = _language

    fun setLanguage(idioma: String) {
        preferencias.edit().putString(IDIOMA, idioma).apply()
        _language.value = idioma
    }

    fun setDarkMode(activo: Boolean) {
        preferencias.edit().putBoolean(MODO_OSCURO, activo).apply()
        _isDarkMode.value = activo
    }

    private companion object {
        const val MODO_OSCURO = "dark_mode"
        const val IDIOMA = "language"
    }
}
