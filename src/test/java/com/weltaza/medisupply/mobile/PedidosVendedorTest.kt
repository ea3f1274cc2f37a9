/*
 * Runs the seller through MainActivity in three flows. The first covers the order list and its
 * detail. The second creates an order for a client picked from a selector, and the third starts an
 * order from a visit that first hits missing stock. agregar drives the product detail to add a
 * quantity, esperarPedido waits for the order title, and creados reads the recorded POST /pedidos
 * requests so their bodies can be compared.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PedidosVendedorTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun creados() = entorno.backend.peticiones.filter { it.metodo == "POST" && it.ruta == "/pedidos" }

    /** Desde el catálogo del pedido abre el producto, pone la cantidad y la agrega. */
    private fun agregar(producto: Int, cantidad: Int) {
        // Each wait comes before its tap so no tap lands on a screen that is still loading, and
        // the last wait confirms the line joined the order.
        compose.esperar(hasTestTag("producto_$producto"), useUnmergedTree = true)
        compose.tocar("producto_$producto")
        compose.esperar(hasTestTag("agregar"), useUnmergedTree = true)
        compose.onNodeWithTag("cantidad").performTextReplacement("$cantidad")
        compose.tocar("agregar")
        compose.esperar(hasTestTag("en_pedido_$producto"), useUnmergedTree = true)
    }

    /**
     * Matches the title built from the same resource the screen uses, for the given id.
     */
    private fun esperarPedido(id: Int) =
        compose.esperar(hasTestTag("pedido_numero") and hasText(compose.texto(R.string.pedido_titulo, id)), useUnmergedTree = true)

    @Test
    fun susPedidosYElDetalle() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.esperar(hasTestTag("pedido_1005"), useUnmergedTree = true)
        compose.onNodeWithTag("pedido_1005").assertTextContains("Clínica del Norte")
        compose.tocar("pedido_1005")
        esperarPedido(1005)
        compose.onNodeWithTag("pedido_cliente_nombre").assertTextEquals("Clínica del Norte")
        compose.onNodeWithTag("pedido_estado").assertTextEquals(compose.texto(R.string.pedido_estado, "Aprobado"))
        // The detail marks this order as coming from a visit.
        compose.onNodeWithTag("pedido_de_visita").assertExists()
        compose.onNodeWithTag("linea_104").assertExists()
        compose.onNodeWithText("Respirador N95 (caja x20)").assertExists()
    }

    @Test
    fun pedidoParaUnClienteDesdeElInicio() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.esperar(hasTestTag("nuevo_pedido"), useUnmergedTree = true)
        compose.tocar("nuevo_pedido")
        compose.esperar(hasTestTag("pedido_cliente_abrir"), useUnmergedTree = true)
        compose.tocar("pedido_cliente_abrir")
        compose.onNodeWithText("Clínica Ángeles").performClick()
        // El catálogo sigue el país del cliente (México).
        agregar(202, 5)
        // Product 101 must not appear in this client's catalog.
        compose.onNodeWithTag("producto_101").assertDoesNotExist()
        compose.tocar("ordenar")
        esperarPedido(1008)
        compose.onNodeWithTag("pedido_cliente_nombre").assertTextEquals("Clínica Ángeles")
        // The idempotency key changes on every run, so the regex strips that member before the
        // exact JSON is compared. No visitaId appears because no visit was involved.
        assertEquals(
            """{"clienteId":4,"lineas":[{"productoId":202,"cantidad":5}]}""",
            creados().single().texto.replace(Regex(""","idempotenciaClave":"[^"]+""""), ""),
        )
    }

    @Test
    fun pedidoDesdeUnaVisitaConFaltantes() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.esperar(hasTestTag("tab_visitas"), useUnmergedTree = true)
        compose.tocar("tab_visitas")
        compose.esperar(hasTestTag("visita_2"), useUnmergedTree = true)
        compose.tocar("visita_2")
        compose.esperar(hasTestTag("visita_crear_pedido"), useUnmergedTree = true)
        // performScrollTo first, as the button may lie below the visible part of the visit detail.
        compose.onNodeWithTag("visita_crear_pedido").performScrollTo().performClick()
        compose.esperar(hasTestTag("pedido_visita"), useUnmergedTree = true)
        // Coming from a visit, the client is fixed and its selector is disabled.
        compose.onNodeWithTag("pedido_cliente").assertTextContains("Clínica del Norte").assertIsNotEnabled()
        agregar(103, 3)
        // Reserving one of the three added units makes ordering fail and report 2 left.
        entorno.estado { producto(103)!!.reservado = 1 }
        compose.tocar("ordenar")
        compose.esperar(hasText(compose.texto(R.string.pedido_solo_hay_de, 2, "Alcohol antiséptico 70% 1 L")), useUnmergedTree = true)
        entorno.estado { producto(103)!!.reservado = 0 }
        compose.tocar("ordenar")
        esperarPedido(1008)
        compose.onNodeWithTag("pedido_de_visita").assertExists()
        // Both the failed and the successful attempt reached the backend, each carrying client id
        // 2 and visit id 2.
        assertEquals(2, creados().size)
        assertTrue(creados().all { it.texto.contains("\"clienteId\":2,\"visitaId\":2,") })
    }
}
