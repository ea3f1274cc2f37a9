/*
 * Robolectric tests of the two settings, language and dark mode, run through MainActivity against
 * the backend started by Entorno. Each test makes a change on the login screen, checks that it
 * carries over into the seller's settings screen, and changes it again there. Language is checked
 * through the shown strings and the Accept-Language header of later requests; dark mode is checked
 * through the brightness of the text colour and the stored AppPreferences value.
 */
package com.weltaza.medisupply.mobile

import android.content.res.Configuration
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AjustesTest {
    /**
     * Order 0 makes Entorno set the API URL and WorkManager before the order 1 rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Resolves a string in one given language through a context carrying only that locale, so
     * expected texts depend neither on the device's locale nor on the app's current choice;
     * en("pt", R.string.settings_title) gives the title expected after switching to Portuguese.
     */
    private fun en(idioma: String, id: Int) = compose.activity
        .createConfigurationContext(Configuration().apply { setLocale(Locale(idioma)) }).getString(id)

    /**
     * Opens the language menu, then taps an entry by its shown name, which the tests spell as the
     * language writes itself ("English", "Português").
     */
    private fun elegirIdioma(nombre: String) {
        compose.onNodeWithTag("idioma").performClick()
        compose.onNodeWithText(nombre).performClick()
    }

    /** El texto del tema sobre la superficie es claro (modo oscuro) u oscuro. */
    private fun textoClaro(texto: String): Boolean {
        // GetTextLayoutResult fills the list with the node's laid-out text, and the colour in its
        // style is the one the theme supplied; a luminance above 0.5 counts as light text.
        val resultados = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(texto).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(resultados)
        return resultados.first().layoutInput.style.color.luminance() > 0.5f
    }

    @Test
    fun cambiaElIdiomaDesdeElLoginYDesdeAjustes() {
        // Language is first changed on the login form, before any session exists.
        compose.esperarTag("email")
        elegirIdioma("English")
        compose.onNodeWithText(en("en", R.string.login_boton)).assertExists()
        // El idioma sigue tras reiniciar, y con él el de las peticiones.
        compose.activityRule.scenario.recreate()
        // After recreate the activity is new, so the English button can only come from the stored
        // choice.
        compose.esperarTag("email")
        compose.onNodeWithText(en("en", R.string.login_boton)).assertExists()
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        // The last request the backend saw after login carries the chosen language.
        assertEquals("en", entorno.backend.peticiones.last().cabeceras["Accept-Language"])
        compose.abrirAjustes()
        compose.onNodeWithText(en("en", R.string.settings_title)).assertExists()
        elegirIdioma("Português")
        // The title changes in place, without leaving the settings screen.
        compose.onNodeWithText(en("pt", R.string.settings_title)).assertExists()
        compose.onNodeWithContentDescription("Regresar").performClick()
        compose.esperarTag("tab_visitas")
        compose.onNodeWithTag("tab_visitas").performClick()
        // Waits until the visits tab has sent its request, so last() is that request and not an
        // earlier one; it must carry the newly chosen "pt".
        compose.waitUntil(10_000) { entorno.backend.peticiones.last().ruta.startsWith("/visitas") }
        assertEquals("pt", entorno.backend.peticiones.last().cabeceras["Accept-Language"])
    }

    @Test
    fun elModoOscuroSeGuardaYElTemaLoSigue() {
        compose.esperarTag("email")
        // The title is resolved in the app's current language, and the login starts with dark
        // text.
        val titulo = compose.texto(R.string.login_titulo)
        assertFalse(textoClaro(titulo))
        compose.onNodeWithTag("modo_oscuro").performClick()
        assertTrue(textoClaro(titulo))
        // A new AppPreferences reads the persisted value, which shows the choice was saved and not
        // only held by the screen.
        assertTrue(AppPreferences(compose.activity).isDarkMode.value)
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.abrirAjustes()
        val ajustes = compose.texto(R.string.settings_title)
        assertTrue(textoClaro(ajustes))
        // The switch starts on here, carried over from the login; turning it off must update both
        // the theme and the stored preference.
        compose.onNodeWithTag("modo_oscuro").assertIsOn().performClick()
        compose.onNodeWithTag("modo_oscuro").assertIsOff()
        assertFalse(textoClaro(ajustes))
        assertFalse(AppPreferences(compose.activity).isDarkMode.value)
    }
}
