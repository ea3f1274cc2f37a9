package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.SemanticsMatcher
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
import stubs.Estado

@RunWith(RobolectricTestRunner::class)
class PedidosVendedorTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun texto(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun esperar(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun estado(cambio: Estado.() -> Unit) = synchronized(entorno.backend.estado) { entorno.backend.estado.cambio() }
    private fun tocar(tag: String) = compose.onNodeWithTag(tag).performClick()
    private fun creados() = entorno.backend.peticiones.filter { it.metodo == "POST" && it.ruta == "/pedidos" }

    /** Desde el catálogo del pedido abre el producto, pone la cantidad y la agrega. */
    private fun agregar(producto: Int, cantidad: Int) {
        esperar(hasTestTag("producto_$producto"))
        tocar("producto_$producto")
        esperar(hasTestTag("agregar"))
        compose.onNodeWithTag("cantidad").performTextReplacement("$cantidad")
        tocar("agregar")
        esperar(hasTestTag("en_pedido_$producto"))
    }

    private fun esperarPedido(id: Int) = esperar(hasTestTag("pedido_numero") and hasText(texto(R.string.pedido_titulo, id)))

    @Test
    fun susPedidosYElDetalle() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        esperar(hasTestTag("pedido_1005"))
        compose.onNodeWithTag("pedido_1005").assertTextContains("Clínica del Norte")
        tocar("pedido_1005")
        esperarPedido(1005)
        compose.onNodeWithTag("pedido_cliente_nombre").assertTextEquals("Clínica del Norte")
        compose.onNodeWithTag("pedido_estado").assertTextEquals(texto(R.string.pedido_estado, "Aprobado"))
        compose.onNodeWithTag("pedido_de_visita").assertExists()
        compose.onNodeWithTag("linea_104").assertExists()
        compose.onNodeWithText("Respirador N95 (caja x20)").assertExists()
    }

    @Test
    fun pedidoParaUnClienteDesdeElInicio() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        esperar(hasTestTag("nuevo_pedido"))
        tocar("nuevo_pedido")
        esperar(hasTestTag("pedido_cliente_abrir"))
        tocar("pedido_cliente_abrir")
        compose.onNodeWithText("Clínica Ángeles").performClick()
        // El catálogo sigue el país del cliente (México).
        agregar(202, 5)
        compose.onNodeWithTag("producto_101").assertDoesNotExist()
        tocar("ordenar")
        esperarPedido(1008)
        compose.onNodeWithTag("pedido_cliente_nombre").assertTextEquals("Clínica Ángeles")
        assertEquals(
            """{"clienteId":4,"lineas":[{"productoId":202,"cantidad":5}]}""",
            creados().single().texto.replace(Regex(""","idempotenciaClave":"[^"]+""""), ""),
        )
    }

    @Test
    fun pedidoDesdeUnaVisitaConFaltantes() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        esperar(hasTestTag("tab_visitas"))
        tocar("tab_visitas")
        esperar(hasTestTag("visita_2"))
        tocar("visita_2")
        esperar(hasTestTag("visita_crear_pedido"))
        compose.onNodeWithTag("visita_crear_pedido").performScrollTo().performClick()
        esperar(hasTestTag("pedido_visita"))
        compose.onNodeWithTag("pedido_cliente").assertTextContains("Clínica del Norte").assertIsNotEnabled()
        agregar(103, 3)
        estado { producto(103)!!.reservado = 1 }
        tocar("ordenar")
        esperar(hasText(texto(R.string.pedido_solo_hay_de, 2, "Alcohol antiséptico 70% 1 L")))
        estado { producto(103)!!.reservado = 0 }
        tocar("ordenar")
        esperarPedido(1008)
        compose.onNodeWithTag("pedido_de_visita").assertExists()
        assertEquals(2, creados().size)
        assertTrue(creados().all { it.texto.contains("\"clienteId\":2,\"visitaId\":2,") })
    }
}
