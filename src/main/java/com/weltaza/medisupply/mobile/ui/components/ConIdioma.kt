package com.weltaza.medisupply.mobile.ui.components

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/**
 * Idiomas que ofrece la app, como pares (nombre a mostrar, código).
 */
val IDIOMAS = listOf("Español" to "es", "English" to "en", "Português" to "pt")

/**
 * El nombre con el que se muestra un código de idioma en la lista del selector;
 * si el código no está en [IDIOMAS], el del primer idioma.
 */
fun nombreDelIdioma(codigo: String): String = IDIOMAS.firstOrNull { it.second == codigo }?.first ?: IDIOMAS.first().first

/**
 * Aplica el idioma [idioma] a todo lo que está debajo: los textos
 * `stringResource` y las cadenas que se piden con `getString` desde el
 * `Context` provisto.
 *
 * No basta con `Locale.setDefault`: `Resources.getString()` (y por tanto
 * `stringResource`) usa el locale de su `Configuration`.
 *
 * Por eso se meten en un `CompositionLocalProvider` tanto el `Context` como la
 * `Configuration` del idioma elegido. Al leer la `Configuration` nueva se
 * recompone y el idioma cambia en caliente. [LocalConfiguration] también se
 * provee para que quien lea [Configuration.locale] vea el idioma elegido.
 *
 * El `Context` que se provee NO es el de la actividad: lleva el idioma elegido
 * fijo, así que `stringResource` y cualquier `getString` lo usan tal cual.
 */
@Composable
fun ConIdioma(idioma: String, contenido: @Composable () -> Unit) {
  val locale = remember(idioma) { Locale.Builder().setLanguage(idioma).build() }
  // Sea cual sea el Context bajo el que se creen las cadenas, el default ya es
  // el del idioma elegido.
  Locale.setDefault(locale)

  val base = LocalContext.current
  val actual = LocalConfiguration.current
  val configuracion = remember(actual, locale) { Configuration(actual).apply { setLocale(locale) } }
  val contexto = remember(base, configuracion) { ContextoConIdioma(base, configuracion) }
  CompositionLocalProvider(
    LocalContext provides contexto,
    LocalConfiguration provides configuracion,
    content = contenido,
  )
}
