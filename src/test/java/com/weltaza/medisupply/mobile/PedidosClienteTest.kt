/*
 * Runs a client user through MainActivity: first the order list and its detail, then building an
 * order from the catalog and confirming it. Tests seed the backend cart with entorno.estado, act
 * through tags, and check both the screen and the requests the backend recorded, filtered by
 * method and path prefix. The confirmation tests change stock and preparation days mid-flow to
 * reach the missing-items and impossible-date answers.
 */
package com.weltaza.medisupply.mobile

import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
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

@RunWith(RobolectricTestRunner::class)
class PedidosClienteTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A prefix match, so paths with an id or more segments after the given part are included.
     */
    private fun peticiones(metodo: String, ruta: String) =
        entorno.backend.peticiones.filter { it.metodo == metodo && it.ruta.startsWith("/$ruta") }

    /** Entra como el hospital y abre la orden nueva con el catálogo y el carrito cargados. */
    private fun abrirNuevaOrden() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        // useUnmergedTree lets the wait find tags on children merged into a parent's semantics,
        // which the merged tree would hide.
        compose.esperar(hasTestTag("nueva_orden"), useUnmergedTree = true)
        compose.tocar("nueva_orden")
        compose.esperar(hasTestTag("producto_101"), useUnmergedTree = true)
        compose.esperar(hasTestTag("pedido_cliente") and hasText("Hospital San Rafael"), useUnmergedTree = true)
    }

    @Test
    fun susPedidosYElDetalleConSusEtapas() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        compose.esperar(hasTestTag("pedido_1004"), useUnmergedTree = true)
        compose.tocar("pedido_1004")
        compose.esperar(hasTestTag("pedido_estado") and hasText(compose.texto(R.string.pedido_estado, "Recibido")), useUnmergedTree = true)
        // En evaluación: se vuelve a consultar tras la espera (el reloj de Robolectric avanza solo si se le pide).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Only after that clock advance does the second fetch show the next stage.
        compose.esperar(hasTestTag("pedido_estado") and hasText(compose.texto(R.string.pedido_estado, "En preparación")), useUnmergedTree = true)
        compose.onNodeWithTag("etapa_0").assertTextContains("Recibido")
        compose.onNodeWithTag("etapa_1").assertTextContains("En preparación")
        // Exactly two GETs: the first load and the single refresh.
        assertEquals(2, peticiones("GET", "pedidos/1004").size)
    }

    @Test
    fun buscaAgregaQuitaYConfirmaLoAntesPosible() {
        // The cart starts holding one unit of 101, so removing it later is part of the flow.
        entorno.estado { carritos[1] = linkedMapOf(101 to 1) }
        abrirNuevaOrden()
        // A query with no match shows the empty-results text. Text replacement swaps the whole
        // field each time.
        compose.onNodeWithTag("buscar_producto").performTextReplacement("zzz")
        compose.esperar(hasText(compose.texto(R.string.catalogo_sin_resultados)), useUnmergedTree = true)
        compose.onNodeWithTag("buscar_producto").performTextReplacement("alcohol")
        compose.esperar(hasTestTag("producto_103"), useUnmergedTree = true)
        compose.tocar("producto_103")
        compose.esperar(hasTestTag("disponible"), useUnmergedTree = true)
        compose.onNodeWithTag("disponible").assertTextEquals(compose.texto(R.string.producto_disponible, 3))
        compose.onNodeWithText(CatalogoProductos.precio(12500.0, "COP")!!).assertExists()
        // Más de lo que hay: el botón no agrega y avisa cuánto queda.
        compose.onNodeWithTag("cantidad").performTextReplacement("4")
        // With 4 typed and 3 available, the hint reports 3 and the add button is disabled.
        compose.onNodeWithTag("solo_hay").assertTextEquals(compose.texto(R.string.pedido_solo_hay, 3))
        compose.onNodeWithTag("agregar").assertIsNotEnabled()
        compose.onNodeWithTag("cantidad").performTextReplacement("2")
        compose.tocar("agregar")
        compose.esperar(hasTestTag("en_pedido_103") and hasText(compose.texto(R.string.pedido_en_el_pedido, 2)), useUnmergedTree = true)
        // Adding sends a single PUT for that line, and its body holds just the quantity.
        assertEquals("""{"cantidad":2}""", peticiones("PUT", "carrito/lineas/103").single().texto)
        compose.tocar("ver_pedido")
        compose.tocar("quitar_101")
        // Two waits: first for the DELETE to reach the backend, then for the row to leave the
        // screen.
        compose.waitUntil(10_000) { peticiones("DELETE", "carrito/lineas/101").isNotEmpty() }
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("quitar_101").fetchSemanticsNodes().isEmpty() }
        compose.tocar("ordenar")
        // With no chosen date, the confirmation offers the earliest delivery, today plus two days.
        compose.onNodeWithTag("confirmar_entrega")
            .assertTextEquals(compose.texto(R.string.pedido_entrega_lo_antes, LocalDate.now().plusDays(2).toString()))
        compose.tocar("confirmar_orden")
        compose.esperar(hasTestTag("pedido_numero") and hasText(compose.texto(R.string.pedido_titulo, 1008)), useUnmergedTree = true)
        compose.onNodeWithTag("linea_103").assertExists()
        compose.onNodeWithTag("linea_101").assertDoesNotExist()
        // Accepting the earliest date sends no fechaEntregaDeseada field at all.
        assertTrue(!peticiones("POST", "carrito/confirmar").single().texto.contains("fechaEntregaDeseada"))
    }

    @Test
    fun faltantesYFechaImposibleAlConfirmar() {
        // The seeded three units match the available stock, so the reservation of two below leaves
        // only one.
        entorno.estado { carritos[1] = linkedMapOf(103 to 3) }
        abrirNuevaOrden()
        // Se vendieron dos mientras tanto: el 409 trae lo que queda de cada línea.
        entorno.estado { producto(103)!!.reservado = 2 }
        compose.tocar("ordenar")
        compose.tocar("confirmar_orden")
        compose.esperar(hasText(compose.texto(R.string.pedido_solo_hay_de, 1, "Alcohol antiséptico 70% 1 L")), useUnmergedTree = true)
        compose.tocar("ver_pedido")
        // The cart line for 103 now shows the same limit of 1 as the error.
        compose.onNodeWithTag("solo_hay_103", useUnmergedTree = true).assertTextEquals(compose.texto(R.string.pedido_solo_hay, 1))
        // Repuesto el stock, se pide la fecha más temprana que ofrecía el carrito, pero ya no alcanza.
        val hoy = LocalDate.now()
        entorno.estado { producto(103)!!.reservado = 0; diasDePreparacion = 5 }
        compose.tocar("ordenar")
        // Confirming the picker unchanged keeps today plus two, the earliest date the cart
        // offered, as the assertion below shows.
        compose.tocar("escoger_fecha")
        compose.tocar("fecha_ok")
        compose.onNodeWithTag("confirmar_entrega")
            .assertTextEquals(compose.texto(R.string.pedido_entrega_deseada, hoy.plusDays(2).toString()))
        compose.tocar("confirmar_orden")
        // With five preparation days that date is too early, and the answer proposes today plus
        // five.
        compose.esperar(hasTestTag("fecha_imposible"), useUnmergedTree = true)
        compose.onNodeWithTag("fecha_imposible")
            .assertTextEquals(compose.texto(R.string.pedido_fecha_imposible, hoy.plusDays(5).toString()))
        compose.tocar("aceptar_fecha")
        compose.esperar(hasTestTag("pedido_numero") and hasText(compose.texto(R.string.pedido_titulo, 1008)), useUnmergedTree = true)
        compose.onNodeWithTag("pedido_entrega").assertTextEquals(compose.texto(R.string.pedido_entrega, hoy.plusDays(5).toString()))
        // The last confirm request carries the accepted later date as fechaEntregaDeseada.
        assertTrue(peticiones("POST", "carrito/confirmar").last().texto.contains("\"fechaEntregaDeseada\":\"${hoy.plusDays(5)}\""))
    }
}
