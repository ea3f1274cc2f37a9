/*
 * UI tests of a client's deliveries through MainActivity. They cover the list with each delivery's
 * date, truck and status, the earlier attempt of a rescheduled delivery, and opening tracking for
 * one in transit or the order for a scheduled one. They also cover refreshing tracking with and
 * without a position, a delivery that no longer exists, the denial for a client that is not an
 * institution, and moving between the client's tabs. Tests edit the backend's delivery records
 * between steps and count GET requests per path to see what the screens fetched; expected texts
 * use the app's resources and PedidosVendedor's date formatting.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Posicion

/** Las entregas del cliente, su seguimiento y sus pestañas, desde MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ClienteEntregasTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A tab is matched by its label together with a click action, so plain text with the same
     * words does not count.
     */
    private fun pestana(id: Int): SemanticsNodeInteraction = compose.onNode(hasText(compose.texto(id)) and hasClickAction())
    /**
     * Counts only GET requests to exactly this path.
     */
    private fun llamadas(ruta: String) = entorno.backend.peticiones.count { it.metodo == "GET" && it.ruta == ruta }
    /**
     * Returns the backend's live record, so setting its fields changes what the next request
     * answers; first throws if the id is gone.
     */
    private fun entrega(id: Int) = entorno.backend.estado.entregas.first { it.id == id }

    /** Inicia sesión (por defecto, el hospital) y abre la pestaña Entregas. */
    private fun abrirEntregas(email: String = "compras@sanrafael.test", clave: String = "Hospital2024") {
        compose.iniciarSesion(email, clave)
        // Every test but the last starts from the Deliveries tab.
        pestana(R.string.nav_deliveries).performClick()
    }

    @Test
    fun misEntregasConFechaCamionYEstadoAbrenSeguimientoOPedido() {
        abrirEntregas()
        compose.esperarTag("entrega_3")
        val e2 = entrega(2)
        // The expected date is formatted from the record's scheduled instant the same way the
        // screen formats it.
        val fecha = PedidosVendedor.fechaYHoraLocal(e2.fechaProgramada.toString())
        compose.onNodeWithText(compose.texto(R.string.entrega_fecha_camion, fecha, "TKR-915")).assertExists()
        // La reprogramada muestra el intento anterior con su fecha y su estado.
        val anterior = PedidosVendedor.fechaLocal(entrega(3).anterior!!.fechaProgramada.toString())
        // The tag sits inside the delivery's row, whose semantics are merged, so only the unmerged
        // tree exposes it.
        compose.onNodeWithTag("reprogramada_3", useUnmergedTree = true)
            .assertExists().assert(hasText(compose.texto(R.string.entrega_reprogramada, anterior, compose.texto(R.string.entrega_anterior_no_realizada))))
        // A delivery in transit shows its status together with the action to follow it.
        compose.onNodeWithTag("entrega_1").assert(hasText(compose.texto(R.string.entrega_en_camino))).assert(hasText(compose.texto(R.string.entrega_seguir)))
        // En tránsito abre el seguimiento; programada, su pedido.
        compose.onNodeWithTag("entrega_1").performClick()
        compose.esperarTexto(compose.texto(R.string.entrega_titulo, 1001))
        // Back from tracking returns to the delivery list.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.esperarTag("entrega_2")
        compose.onNodeWithTag("entrega_2").performClick()
        compose.esperarTexto(compose.texto(R.string.pedido_titulo, 1002))
        compose.onNodeWithTag("pedido_numero").assertExists()
        // Opening the order fetched it exactly once.
        assertEquals(1, llamadas("/pedidos/1002"))
    }

    @Test
    fun seguimientoMuestraEstadoCamionLlegadaYPosicionYActualiza() {
        abrirEntregas()
        compose.esperarTag("entrega_1")
        compose.onNodeWithTag("entrega_1").performClick()
        compose.esperarTag("entrega_estado")
        compose.onNodeWithTag("entrega_estado").assert(hasText(compose.texto(R.string.entrega_estado, compose.texto(R.string.entrega_en_camino))))
        compose.onNodeWithTag("entrega_camion").assert(hasText(compose.texto(R.string.entrega_camion, "WMT-482")))
        compose.onNodeWithTag("entrega_llegada_estimada").assertExists()
        compose.onNodeWithTag("entrega_sin_mapa").assertDoesNotExist()
        // An hour ahead and cut to whole seconds, so its formatted time differs from the earlier
        // position's.
        val nueva = Posicion(4.62, -74.08, java.time.Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS))
        entrega(1).posicion = nueva
        compose.onNodeWithTag("entrega_actualizar").performClick()
        compose.esperarTexto(compose.texto(R.string.entrega_ultima_posicion, PedidosVendedor.fechaYHoraLocal(nueva.fecha.toString())))
        // Two fetches of the tracking: the one on opening and the refresh.
        assertEquals(2, llamadas("/entregas/1/seguimiento"))
    }

    @Test
    fun seguimientoSinPosicionSinSalirYNoEncontrado() {
        abrirEntregas()
        compose.esperarTag("entrega_1")
        // The position is removed before the screen opens, so the first fetch already has none.
        entrega(1).posicion = null
        compose.onNodeWithTag("entrega_1").performClick()
        compose.esperarTexto(compose.texto(R.string.entrega_sin_posicion))
        compose.onNodeWithTag("entrega_ultima_posicion").assertDoesNotExist()
        // Vuelve a "programada": aún no sale, con su fecha programada.
        entrega(1).estado = "programada"
        // The screen's own refresh button fetches again without leaving.
        compose.onNodeWithTag("entrega_actualizar").performClick()
        compose.esperarTexto(compose.texto(R.string.entrega_sin_salir))
        compose.onNodeWithTag("entrega_programada").assertExists()
        // Ya no existe: 404 sin reintento.
        entorno.backend.estado.entregas.removeIf { it.id == 1 }
        compose.onNodeWithTag("entrega_actualizar").performClick()
        compose.esperarTexto(compose.texto(R.string.entrega_no_encontrada))
        // After a not-found answer the refresh action is no longer offered.
        compose.onNodeWithText(compose.texto(R.string.entrega_actualizar)).assertDoesNotExist()
    }

    @Test
    fun sinInstitucionLasEntregasSeNieganConReintento() {
        // This user's client is not an institution, so the deliveries are refused.
        abrirEntregas("farmacia@laesperanza.test", "Farmacia2024")
        compose.esperarTexto(compose.texto(R.string.entregas_solo_instituciones))
        compose.onNodeWithText(compose.texto(R.string.cu25_retry)).performClick()
        // The retry sends a second /entregas request, which is refused again.
        compose.waitUntil(10_000) { llamadas("/entregas") == 2 }
        compose.esperarTexto(compose.texto(R.string.entregas_solo_instituciones))
    }

    @Test
    fun pestanasDelClienteYAjustes() {
        // With no deliveries the tab shows its empty-list message.
        entorno.backend.estado.entregas.clear()
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        // "nueva_orden" marks the Orders tab, the first one after login.
        compose.esperarTag("nueva_orden")
        pestana(R.string.nav_orders).assertIsSelected()
        pestana(R.string.nav_visits).performClick()
        // Lets the tab change settle before checking the selection.
        compose.waitForIdle()
        pestana(R.string.nav_visits).assertIsSelected()
        pestana(R.string.nav_deliveries).performClick()
        compose.esperarTexto(compose.texto(R.string.entregas_lista_vacia))
        pestana(R.string.nav_deliveries).assertIsSelected()
        pestana(R.string.nav_orders).performClick()
        compose.esperarTag("nueva_orden")
        compose.onNodeWithTag("abrir_ajustes").performClick()
        // Settings is reached from the Orders tab's header button.
        compose.esperarTag("cerrar_sesion")
    }
}
