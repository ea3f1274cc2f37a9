/*
 * Tests of the seller's client portfolio. CarteraClientesTest drives MainActivity against the
 * Entorno backend: it logs in as the seller, searches the list, opens a client's detail and
 * recovers from server errors in both the list and the detail by retrying. CarteraReglasTest calls
 * CarteraClientes.filtrar and subtitulo directly. It checks that the search ignores accents, case
 * and surrounding spaces, and that the subtitle joins city and type, keeping only the type when
 * the city is null.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CarteraClientesTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()


    @Test
    fun buscaEnLaCarteraYAbreElDetalleDelCliente() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.onNodeWithTag("tab_clientes").performClick()
        compose.esperarTag("cliente_4")
        // A row's subtitle joins city and type with " · ".
        compose.onNodeWithText("Ciudad de México · Clínica").assertExists()
        // Sin tildes ni mayúsculas: "ANGELES" encuentra "Clínica Ángeles" y deja fuera a los demás.
        compose.onNodeWithTag("buscar_cliente").performTextInput("ANGELES")
        // Waits up to 5 s for client 1's row to vanish, the sign that the filter has been applied.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("cliente_1").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("cliente_4").performClick()
        // The detail has loaded once its address shows; substring, as the address may sit inside a
        // longer text.
        compose.esperarTexto("Av. Insurgentes Sur 1234", substring = true)
        compose.onNodeWithTag("cliente_nombre").assertExists()
        // Each field label, resolved from resources in the current language, must be on screen.
        listOf(R.string.cliente_tipo, R.string.cliente_ciudad, R.string.cliente_telefono, R.string.cliente_direccion)
            .forEach { compose.onNodeWithText(compose.texto(it)).assertExists() }
        compose.onNodeWithText("+52 55 5555 0404").assertExists()
        compose.onNodeWithText("Ciudad de México").assertExists()
        // Su visita de mañana, con lo que manda el backend.
        compose.onNodeWithText(compose.texto(R.string.estado_visita_agendada)).assertExists()
        compose.onNodeWithText("09:00 - 10:00", substring = true).assertExists()
        // The detail's data came from one GET /clientes/4, the last request the app made; the
        // request prints as method and path.
        assertEquals("GET /clientes/4", entorno.backend.peticiones.last().toString())
    }

    @Test
    fun unErrorMuestraSuMensajeYReintenta() {
        // averia maps each request to a status to force, or to null to answer normally; here any
        // path under /clientes/ gets a 500, which the tab shows as the server error.
        entorno.backend.averia = { if (it.ruta.startsWith("/clientes/")) 500 else null }
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.onNodeWithTag("tab_clientes").performClick()
        compose.esperarTexto(compose.texto(R.string.error_server), substring = true)
        // Clearing averia before tapping retry lets the new request succeed.
        entorno.backend.averia = null
        compose.onNodeWithText(compose.texto(R.string.reintentar)).performClick()
        compose.esperarTag("cliente_1")
        compose.onNodeWithTag("cliente_1").performClick()
        compose.esperarTexto("Carrera 8 # 17-45", substring = true)
        // En el detalle: un error que no es de permiso ni de cliente inexistente ofrece reintentar.
        entorno.backend.averia = { if (it.ruta == "/clientes/2") 503 else null }
        // The back press runs on the UI thread and returns to the client list.
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.esperarTag("cliente_2")
        compose.onNodeWithTag("cliente_2").performClick()
        compose.esperarTexto(compose.texto(R.string.error_server), substring = true)
        entorno.backend.averia = null
        compose.onNodeWithText(compose.texto(R.string.reintentar)).performClick()
        // Retrying the failed detail loads client 2 once averia is cleared.
        compose.esperarTexto("Calle 127 # 19-10", substring = true)
    }
}

/**
 * Plain JUnit without Robolectric: filtrar and subtitulo need no Android.
 */
class CarteraReglasTest {
    /**
     * Builds a client whose type and country are fixed, so only id, name and city vary.
     */
    private fun cliente(id: Int, nombre: String, ciudad: String?) =
        ClienteAsignadoDto(id, nombre, "clinica", "Clínica", ciudad, "CO")

    @Test
    fun filtraSinTildesNiMayusculasYArmaElSubtitulo() {
        val clientes = listOf(cliente(1, "Clínica Ángeles", "Bogotá"), cliente(2, "Droguería El Éxito", null), cliente(3, "Peña", "Cali"))
        // The surrounding spaces are trimmed and the accent dropped, so "  ángel " matches
        // "Clínica Ángeles".
        assertEquals(listOf(1), CarteraClientes.filtrar(clientes, "  ángel ").map { it.id })
        assertEquals(listOf(2), CarteraClientes.filtrar(clientes, "EXITO").map { it.id })
        // "pena" matches "Peña", so ñ counts as n.
        assertEquals(listOf(3), CarteraClientes.filtrar(clientes, "pena").map { it.id })
        // A blank query returns the whole list unchanged.
        assertEquals(clientes, CarteraClientes.filtrar(clientes, "   "))
        assertEquals(emptyList<Int>(), CarteraClientes.filtrar(clientes, "norte").map { it.id })
        assertEquals("Bogotá · Clínica", CarteraClientes.subtitulo(clientes[0]))
        // With a null city the subtitle is the type alone.
        assertEquals("Clínica", CarteraClientes.subtitulo(clientes[1]))
    }
}
