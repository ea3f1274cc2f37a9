/*
 * Calls the cart, order and catalog classes directly against the Entorno backend and checks how
 * each server answer maps to a result type and string resource. Tests seed or change backend state
 * with entorno.estado, force codes with averia and inspect the recorded requests. Most run inside
 * runBlocking because the calls suspend, while the polling test pumps the main looper. Pure
 * helpers for totals, dates and prices are checked last.
 */
package com.weltaza.medisupply.mobile

import android.os.Looper
import com.weltaza.medisupply.mobile.data.models.FaltanteDto
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.EstadoPedido
import com.weltaza.medisupply.mobile.ui.pedidos.EstadoPedidos
import com.weltaza.medisupply.mobile.ui.pedidos.LineaCarrito
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.pedidos.ResultadoCarrito
import com.weltaza.medisupply.mobile.ui.pedidos.ResultadoConfirmacion
import com.weltaza.medisupply.mobile.ui.pedidos.ResultadoPedido
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.EstadoCatalogo
import com.weltaza.medisupply.mobile.ui.productos.EstadoDetalle
import java.time.Duration
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Reglas de pedidos, carrito y catálogo contra el backend de prueba, sin pantallas. */
@RunWith(RobolectricTestRunner::class)
class PedidoReglasTest {
    @get:Rule val entorno = Entorno()

    private fun linea(productoId: Int, cantidad: Int) = LineaCarrito(productoId, "", cantidad, null, null, 0)

    @Test
    fun elCarritoTraduceCadaRespuesta() = runBlocking {
        val carrito = CarritoCliente(entorno.api(2).carritoApiService)
        // Four units of product 103 are refused and three accepted, so three is what this cart can
        // take. The resulting line reports 12500 COP and 3.
        assertEquals(ResultadoCarrito.Error(R.string.pedido_sin_existencias), carrito.poner(103, 4))
        assertEquals(ResultadoCarrito.Error(R.string.sin_precio), carrito.poner(105, 1))
        val listo = carrito.poner(103, 3) as ResultadoCarrito.Listo
        assertEquals(listOf(LineaCarrito(103, "Alcohol antiséptico 70% 1 L", 3, 12500.0, "COP", 3)), CarritoCliente.lineas(listo.carrito))
        val hoy = LocalDate.now()
        // A date of tomorrow is rejected, and the answer proposes the day after tomorrow; both
        // dates are built from LocalDate.now().
        assertEquals(ResultadoConfirmacion.FechaImposible("${hoy.plusDays(2)}"), carrito.confirmar("c1", "${hoy.plusDays(1)}"))
        // Reserving one of the three units leaves 2, the quantity the SinExistencias answer
        // reports for 103.
        entorno.estado { producto(103)!!.reservado = 1 }
        assertEquals(ResultadoConfirmacion.SinExistencias(listOf(FaltanteDto(103, 2))), carrito.confirmar("c1", null))
        // Writing product 105 straight into the stored cart bypasses poner, which refused it, so
        // confirm meets a line without a price.
        entorno.estado { producto(103)!!.reservado = 0; carritos[1]!![105] = 1 }
        assertEquals(ResultadoConfirmacion.Error(R.string.carrito_sin_precio), carrito.confirmar("c1", null))
        carrito.quitar(105)
        assertEquals(1008, (carrito.confirmar("c1", null) as ResultadoConfirmacion.Creado).pedido.id)
        // The successful confirmation emptied the cart, so a further confirm returns Vacio.
        assertEquals(ResultadoConfirmacion.Vacio, carrito.confirmar("c2", null))
        // Un cliente que no es institución no tiene carrito.
        assertEquals(ResultadoCarrito.Error(R.string.carrito_sin_institucion), CarritoCliente(entorno.api(6).carritoApiService).consultar())
        entorno.backend.averia = { 409 }
        // A forced 409 yields the plain no-stock error, not SinExistencias.
        assertEquals(ResultadoConfirmacion.Error(R.string.pedido_sin_existencias), carrito.confirmar("c3", null))
        entorno.backend.averia = { 500 }
        assertEquals(ResultadoCarrito.Error(R.string.error_server), carrito.consultar())
    }

    @Test
    fun losPedidosTraducenCadaRespuesta() = runBlocking {
        val pedidos = PedidosVendedor(entorno.api(1).pedidosApiService)
        assertEquals(EstadoPedido.Error(R.string.pedido_no_encontrado), pedidos.detalle(9999))
        assertEquals(EstadoPedido.Error(R.string.pedido_cliente_ajeno), PedidosVendedor(entorno.api(3).pedidosApiService).detalle(1001))
        assertEquals(ResultadoPedido.Error(R.string.cliente_no_encontrado), pedidos.crear(99, null, "k", listOf(linea(101, 1))))
        assertEquals(ResultadoPedido.Error(R.string.pedido_cliente_ajeno), pedidos.crear(6, null, "k", listOf(linea(201, 1))))
        assertEquals(ResultadoPedido.Error(R.string.pedido_visita_invalida), pedidos.crear(1, 5, "k", listOf(linea(101, 1))))
        assertEquals(ResultadoPedido.Error(R.string.pedido_sin_precio), pedidos.crear(1, null, "k", listOf(linea(105, 1))))
        // Product 201, which the catalog test finds in MX but not in CO, is answered here as
        // invalid data.
        assertEquals(ResultadoPedido.Error(R.string.pedido_datos_invalidos), pedidos.crear(1, null, "k", listOf(linea(201, 1))))
        // Only 103 is listed, with 3 left, even though the order also carries 101.
        assertEquals(
            ResultadoPedido.SinExistencias(listOf(FaltanteDto(103, 3))),
            pedidos.crear(1, null, "k", listOf(linea(103, 5), linea(101, 1))),
        )
        val creado = pedidos.crear(1, 1, "k", listOf(linea(101, 2))) as ResultadoPedido.Creado
        assertEquals(1, creado.pedido.visitaId)
        // The last recorded request is this creation, and its JSON body must carry the idempotency
        // key passed as k.
        assertTrue(entorno.backend.peticiones.last().texto.contains("\"idempotenciaClave\":\"k\""))
        entorno.backend.averia = { 409 }
        assertEquals(ResultadoPedido.Error(R.string.pedido_sin_existencias), pedidos.crear(1, null, "k2", listOf(linea(101, 1))))
        entorno.backend.averia = { 500 }
        assertEquals(EstadoPedidos.Error(R.string.error_server), pedidos.pedidos())
        // Set before entorno.api(1) builds the next client, so that client targets the dead
        // loopback port and reports error_network.
        System.setProperty("medisupply.api.url", "http://127.0.0.1:1/")
        assertEquals(EstadoPedidos.Error(R.string.error_network), PedidosVendedor(entorno.api(1).pedidosApiService).pedidos())
    }

    @Test
    fun elCatalogoBuscaPorPaisYTraduceErrores() = runBlocking {
        val catalogo = CatalogoProductos(entorno.api(1).productosApiService)
        assertEquals(listOf(201), (catalogo.buscar(" guantes ", "MX") as EstadoCatalogo.Lista).productos.map { it.id })
        // A query that is blank after trimming returns the whole MX list of 3 and sends no buscar
        // parameter.
        assertEquals(3, (catalogo.buscar("  ", "MX") as EstadoCatalogo.Lista).productos.size)
        assertFalse(entorno.backend.peticiones.last().ruta.contains("buscar="))
        assertEquals(EstadoDetalle.Error(R.string.producto_no_encontrado), catalogo.detalle(201, "CO"))
        // Without a country argument, product 104's detail loads and agotado reports it as out of
        // stock.
        assertTrue(CatalogoProductos.agotado((catalogo.detalle(104) as EstadoDetalle.Listo).producto))
        entorno.backend.averia = { 500 }
        assertEquals(EstadoCatalogo.Error(R.string.error_server), catalogo.buscar("guantes"))
        assertEquals("1,234.50 USD", CatalogoProductos.precio(1234.5, "USD", Locale.US))
        assertNull(CatalogoProductos.precio(12.0, null))
    }

    @Test
    fun elDetalleReconsultaMientrasSigaEnEvaluacion() {
        var consultas = 0
        // La segunda consulta falla: no borra el pedido ni corta las reconsultas.
        entorno.backend.averia = { p -> if (p.ruta == "/pedidos/1004" && ++consultas == 2) 500 else null }
        // Three 10 ms delays are handed in. The loop then pumps the looper until the polled order
        // reads aprobado or ten seconds pass.
        val vm = DetallePedidoViewModel(PedidosVendedor(entorno.api(2).pedidosApiService), 1004, listOf(10L, 10L, 10L))
        val hasta = System.currentTimeMillis() + 10_000
        while ((vm.estado.value as? EstadoPedido.Listo)?.pedido?.estadoCodigo != "aprobado" && System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        assertEquals("aprobado", (vm.estado.value as EstadoPedido.Listo).pedido.estadoCodigo)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // After one more second of looper time the count stays at three: the failed second poll
        // did not stop polling, and no request follows the approved state.
        assertEquals(3, entorno.backend.peticiones.count { it.ruta == "/pedidos/1004" })
    }

    @Test
    fun totalesYDiasEscogibles() {
        // Cada precio se redondea al centavo antes de multiplicar; sin precio cuenta cero.
        assertEquals(4.0, PedidosVendedor.total(listOf(LineaCarrito(1, "", 2, 1.999, "USD", 9), linea(2, 3))), 0.0)
        val hoy = LocalDate.now()
        // A day is escogible when its milliseconds fall between the bounds today and tomorrow; the
        // day after tomorrow falls outside them.
        assertTrue(CarritoCliente.escogible(CarritoCliente.milisegundos(hoy), hoy, hoy.plusDays(1)))
        assertFalse(CarritoCliente.escogible(CarritoCliente.milisegundos(hoy.plusDays(2)), hoy, hoy.plusDays(1)))
    }
}
