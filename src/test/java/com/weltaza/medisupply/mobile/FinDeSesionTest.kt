package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.weltaza.medisupply.mobile.data.local.TokenManager
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FinDeSesionTest {
    @get:Rule(order = 0) val entorno = Entorno()
    // Con el despachador de prueba por omisión, lo que sigue a una respuesta de red (el cierre de
    // sesión, el aviso de un 401) corre en el hilo de la red; en el dispositivo corre en el
    // principal, y así aquí.
    @get:Rule(order = 1) val compose = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())

    @Test
    fun vuelveAlLoginSinHistorialAunqueElServidorFalle() {
        for (averia in listOf(null, 503)) {
            compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
            compose.abrirAjustes()
            val token = TokenManager(compose.activity).getToken()
            entorno.backend.averia = { p -> averia.takeIf { p.ruta == "/auth/cerrar-sesion" } }
            compose.onNodeWithTag("cerrar_sesion").performClick()
            compose.esperarTag("email")
            val cierre = entorno.backend.peticiones.last { it.ruta == "/auth/cerrar-sesion" }
            assertEquals("POST" to "Bearer $token", cierre.metodo to cierre.cabeceras["Authorization"])
            assertEquals(averia != null, token in entorno.backend.estado.sesiones)
            assertNull(TokenManager(compose.activity).getToken())
        }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun un401DevuelveAlLoginSinHistorial() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.esperar(hasTestTag("nuevo_pedido"))
        // La sesión caduca en el servidor: la siguiente petición autenticada recibe 401.
        entorno.estado { sesiones.clear() }
        compose.onNodeWithTag("tab_visitas").performClick()
        compose.esperar(hasTestTag("email"))
        assertTrue(entorno.backend.peticiones.last().cabeceras["Authorization"] != null)
        // Atrás no vuelve a las pantallas del vendedor: el login era lo único en la pila.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
    }
}
