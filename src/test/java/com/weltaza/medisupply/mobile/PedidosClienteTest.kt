package com.weltaza.medisupply.mobile

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import java.time.Duration
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Estado

@RunWith(RobolectricTestRunner::class)
class PedidosClienteTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun texto(id: Int, vararg args: Any) = compose.activity.getString(id, *args)
    private fun esperar(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    private fun estado(cambio: Estado.() -> Unit) = synchronized(entorno.backend.estado) { entorno.backend.estado.cambio() }
    private fun peticiones(metodo: String, ruta: String) =
        entorno.backend.peticiones.filter { it.metodo == metodo && it.ruta.startsWith("/$ruta") }
    private fun tocar(tag: String) = compose.onNodeWithTag(tag).performClick()

    /** Entra como el hospital y abre la orden nueva con el catálogo y el carrito cargados. */
    private fun abrirNuevaOrden() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        esperar(hasTestTag("nueva_orden"))
        tocar("nueva_orden")
        esperar(hasTestTag("producto_101"))
        esperar(hasTestTag("pedido_cliente") and hasText("Hospital San Rafael"))
    }

    @Test
    fun susPedidosYElDetalleConSusEtapas() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        esperar(hasTestTag("pedido_1004"))
        tocar("pedido_1004")
        esperar(hasTestTag("pedido_estado") and hasText(texto(R.string.pedido_estado, "Recibido")))
        // En evaluación: se vuelve a consultar tras la espera (el reloj de Robolectric avanza solo si se le pide).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        esperar(hasTestTag("pedido_estado") and hasText(texto(R.string.pedido_estado, "En preparación")))
        compose.onNodeWithTag("etapa_0").assertTextContains("Recibido")
        compose.onNodeWithTag("etapa_1").assertTextContains("En preparación")
        assertEquals(2, peticiones("GET", "pedidos/1004").size)
    }

    @Test
    fun buscaAgregaQuitaYConfirmaLoAntesPosible() {
        estado { carritos[1] = linkedMapOf(101 to 1) }
        abrirNuevaOrden()
        compose.onNodeWithTag("buscar_producto").performTextReplacement("zzz")
        esperar(hasText(texto(R.string.catalogo_sin_resultados)))
        compose.onNodeWithTag("buscar_producto").performTextReplacement("alcohol")
        esperar(hasTestTag("producto_103"))
        tocar("producto_103")
        esperar(hasTestTag("disponible"))
        compose.onNodeWithTag("disponible").assertTextEquals(texto(R.string.producto_disponible, 3))
        compose.onNodeWithText(CatalogoProductos.precio(12500.0, "COP")!!).assertExists()
        // Más de lo que hay: el botón no agrega y avisa cuánto queda.
        compose.onNodeWithTag("cantidad").performTextReplacement("4")
        compose.onNodeWithTag("solo_hay").assertTextEquals(texto(R.string.pedido_solo_hay, 3))
        compose.onNodeWithTag("agregar").assertIsNotEnabled()
        compose.onNodeWithTag("cantidad").performTextReplacement("2")
        tocar("agregar")
        esperar(hasTestTag("en_pedido_103") and hasText(texto(R.string.pedido_en_el_pedido, 2)))
        assertEquals("""{"cantidad":2}""", peticiones("PUT", "carrito/lineas/103").single().texto)
        tocar("ver_pedido")
        tocar("quitar_101")
        compose.waitUntil(10_000) { peticiones("DELETE", "carrito/lineas/101").isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("quitar_101").fetchSemanticsNodes().isEmpty() }
        tocar("ordenar")
        compose.onNodeWithTag("confirmar_entrega")
            .assertTextEquals(texto(R.string.pedido_entrega_lo_antes, LocalDate.now().plusDays(2).toString()))
        tocar("confirmar_orden")
        esperar(hasTestTag("pedido_numero") and hasText(texto(R.string.pedido_titulo, 1008)))
        compose.onNodeWithTag("linea_103").assertExists()
        compose.onNodeWithTag("linea_101").assertDoesNotExist()
        assertTrue(!peticiones("POST", "carrito/confirmar").single().texto.contains("fechaEntregaDeseada"))
    }

    @Test
    fun faltantesYFechaImposibleAlConfirmar() {
        estado { carritos[1] = linkedMapOf(103 to 3) }
        abrirNuevaOrden()
        // Se vendieron dos mientras tanto: el 409 trae lo que queda de cada línea.
        estado { producto(103)!!.reservado = 2 }
        tocar("ordenar")
        tocar("confirmar_orden")
        esperar(hasText(texto(R.string.pedido_solo_hay_de, 1, "Alcohol antiséptico 70% 1 L")))
        tocar("ver_pedido")
        compose.onNodeWithTag("solo_hay_103", useUnmergedTree = true).assertTextEquals(texto(R.string.pedido_solo_hay, 1))
        // Repuesto el stock, se pide la fecha más temprana que ofrecía el carrito, pero ya no alcanza.
        val hoy = LocalDate.now()
        estado { producto(103)!!.reservado = 0; diasDePreparacion = 5 }
        tocar("ordenar")
        tocar("escoger_fecha")
        tocar("fecha_ok")
        compose.onNodeWithTag("confirmar_entrega")
            .assertTextEquals(texto(R.string.pedido_entrega_deseada, hoy.plusDays(2).toString()))
        tocar("confirmar_orden")
        esperar(hasTestTag("fecha_imposible"))
        compose.onNodeWithTag("fecha_imposible")
            .assertTextEquals(texto(R.string.pedido_fecha_imposible, hoy.plusDays(5).toString()))
        tocar("aceptar_fecha")
        esperar(hasTestTag("pedido_numero") and hasText(texto(R.string.pedido_titulo, 1008)))
        compose.onNodeWithTag("pedido_entrega").assertTextEquals(texto(R.string.pedido_entrega, hoy.plusDays(5).toString()))
        assertTrue(peticiones("POST", "carrito/confirmar").last().texto.contains("\"fechaEntregaDeseada\":\"${hoy.plusDays(5)}\""))
    }
}
