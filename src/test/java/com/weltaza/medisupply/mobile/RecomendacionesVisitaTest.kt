/*
 * Checks that a visit sheet loads recommendations only when asked, and handles a failed or empty
 * answer. Each test opens a visit and taps the request button. It then reads what the test backend
 * returned and recorded: product names from its state, and the requests it logged.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecomendacionesVisitaTest {
    /**
     * Order 0 makes this rule wrap the compose rule, so the test backend is set up before
     * MainActivity starts.
     */
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The button may sit below the fold, so it is scrolled into view before the click.
     */
    private fun pedir() = compose.onNodeWithTag("visita_recomendaciones").performScrollTo().performClick()

    @Test
    fun muestraLasRecomendacionesDeLaVisitaConSuMotivo() {
        compose.abrirFichaDeVisita(2)
        pedir()
        compose.esperarTag("recomendacion_106")
        // The expected label is built from the backend's own name for product 104, so the
        // assertion follows the test data rather than a hard-coded name.
        val reemplazado = entorno.backend.estado.producto(104)!!.nombre
        compose.onNode(hasText(compose.texto(R.string.recomendacion_alternativa, reemplazado)), useUnmergedTree = true).assertExists()
        compose.onNodeWithTag("recomendacion_101", useUnmergedTree = true).assertExists()
        compose.onNodeWithText(compose.texto(R.string.motivo_agotado), substring = true, useUnmergedTree = true).assertExists()
        compose.onNodeWithText(compose.texto(R.string.recomendacion_complementaria), useUnmergedTree = true).assertExists()
        compose.onNodeWithText(compose.texto(R.string.motivo_perfil), substring = true, useUnmergedTree = true).assertExists()
        // Exactly one GET for visit 2's recommendations is logged over the whole test.
        assertEquals(1, entorno.backend.peticiones.count { it.metodo == "GET" && it.ruta == "/visitas/2/recomendaciones" })
    }

    @Test
    fun unErrorOfreceReintentarYUnaListaVaciaLoDice() {
        // The fault hook returns a status to force, or null to answer normally; only paths ending
        // in /recomendaciones get 500, so opening the visit still works.
        entorno.backend.averia = { if (it.ruta.endsWith("/recomendaciones")) 500 else null }
        compose.abrirFichaDeVisita(3)
        pedir()
        compose.esperarTexto(compose.texto(R.string.error_server), substring = true)
        // The fault is cleared before the retry tap, so the retry reaches the normal backend,
        // which has nothing to recommend for visit 3.
        entorno.backend.averia = null
        compose.onNodeWithText(compose.texto(R.string.catalogo_reintentar)).performScrollTo().performClick()
        compose.esperarTag("recomendaciones_vacias")
        // A motive the app has no text for falls back to the generic "other" string.
        assertEquals(R.string.motivo_otro, RecomendacionesVisita.motivoResId("clima"))
    }
}
