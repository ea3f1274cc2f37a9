package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavegacionTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun texto(id: Int) = compose.activity.getString(id)

    private fun esperar(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    /** Toca la pestaña con esa etiqueta y espera a que la pantalla nueva la marque, junto con [marca]. */
    private fun pestana(id: Int, marca: SemanticsMatcher? = null) {
        compose.onNode(hasText(texto(id)) and isSelectable()).performClick()
        esperar(hasText(texto(id)) and isSelected())
        marca?.let { esperar(it) }
    }

    private fun atras() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun un401DevuelveAlLoginSinHistorial() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        esperar(hasTestTag("nuevo_pedido"))
        // La sesión caduca en el servidor: la siguiente petición autenticada recibe 401.
        synchronized(entorno.backend.estado) { entorno.backend.estado.sesiones.clear() }
        compose.onNodeWithTag("tab_visitas").performClick()
        esperar(hasTestTag("email"))
        assertTrue(entorno.backend.peticiones.last().cabeceras["Authorization"] != null)
        // Atrás no vuelve a las pantallas del vendedor: el login era lo único en la pila.
        atras()
        compose.waitForIdle()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun cambiaEntreLasPestanasDelVendedor() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        esperar(hasTestTag("nuevo_pedido"))
        pestana(R.string.nav_visits, hasTestTag("agendar_visita"))
        pestana(R.string.nav_clients, hasTestTag("buscar_cliente"))
        pestana(R.string.nav_visits, hasTestTag("agendar_visita"))
        pestana(R.string.nav_orders, hasTestTag("nuevo_pedido"))
        pestana(R.string.nav_clients, hasTestTag("buscar_cliente"))
        // Las pestañas se abren sobre la de órdenes: atrás vuelve a ella.
        atras()
        esperar(hasTestTag("nuevo_pedido"))
    }

    @Test
    fun cambiaEntreLasPestanasDelCliente() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        esperar(hasTestTag("nueva_orden"))
        pestana(R.string.nav_visits)
        pestana(R.string.nav_deliveries, hasTestTag("entrega_1"))
        pestana(R.string.nav_visits)
        pestana(R.string.nav_orders, hasTestTag("nueva_orden"))
        pestana(R.string.nav_deliveries)
        atras()
        esperar(hasTestTag("nueva_orden"))
    }
}
