/*
 * Builds the User-Agent once; every input is a parameter with a default, so any can be overridden.
 */
package com.weltaza.medisupply.mobile.data.network

import android.os.Build
import com.weltaza.medisupply.mobile.data.version.Versiones

/**
 * The app's User-Agent, built from the app version, Android version, manufacturer and model,
 * stripped of any character outside the printable-ASCII range and of `(`, `)` and `;`.
 */
fun agenteDeLaApp(
    version: String = Versiones.mobile,
    android: String = Build.VERSION.RELEASE ?: "",
    fabricante: String = Build.MANUFACTURER ?: "",
    modelo: String = Build.MODEL ?: ""
): String {
    // fabricante "Maker", modelo "M10" gives "Maker M10"; modelo "maker M10" is kept as is, case
    // ignored. An empty fabricante always matches, leaving modelo alone.
    val equipo = if (modelo.startsWith(fabricante, ignoreCase = true)) modelo else "$fabricante $modelo"
    fun Char.seguro() = this in '\u0020'..'\u007e' && this !in "();"
    fun String.limpio() = filter { it.seguro() }.trim()
    return "MediSupply/${version.limpio()} " +
        "(Android ${android.limpio()}; ${equipo.limpio()})"
}
