/*
 * Wraps the order endpoints of PedidosApiService so that listing, detail and creation each return
 * a typed state (EstadoPedidos, EstadoPedido, ResultadoPedido) instead of throwing, and only
 * coroutine cancellation escapes. Failures become string resource ids through mensajeDeError,
 * which reads the HTTP error body via cuerpo when a status code needs its details. Creation builds
 * a CrearPedidoDto from the cart lines and tells a 409 that lists missing stock apart from other
 * errors. The companion also holds stateless helpers for visit eligibility, quantity checks, money
 * totals and UTC-to-local date formatting.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import com.google.gson.Gson
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.CrearPedidoDto
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.ErrorPedidoDto
import com.weltaza.medisupply.mobile.data.models.LineaNuevaDto
import com.weltaza.medisupply.mobile.data.network.PedidosApiService
import retrofit2.HttpException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * Operaciones de pedidos contra la API.
 *
 * Estas operaciones no lanzan (salvo la cancelación): traducen la excepción a un estado tipado para
 * que la UI no tenga que manejar fallas de red.
 */
class PedidosVendedor(private val api: PedidosApiService) {

    suspend fun pedidos(): EstadoPedidos =
        try {
            EstadoPedidos.Lista(api.pedidos().datos)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine propagates instead of being
            // reported as an error state, and detalle and crear do the same.
            throw e
        } catch (e: Exception) {
            EstadoPedidos.Error(mensajeDeError(e))
        }

    /** Detalle de un pedido. */
    suspend fun detalle(id: Int): EstadoPedido =
        try {
            EstadoPedido.Listo(api.detalle(id))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            EstadoPedido.Error(mensajeDeError(e))
        }

    /**
     * Registra un pedido con las [lineas] del carrito y la [clave] del intento. Un 409 que trae
     * faltantes se devuelve como [ResultadoPedido.SinExistencias].
     */
    suspend fun crear(
        clienteId: Int,
        visitaId: Int?,
        clave: String,
        lineas: List<LineaCarrito>,
    ): ResultadoPedido =
        try {
            // Only productoId and cantidad of each cart line are sent, so the line's precio does
            // not travel with the request.
            val dto = CrearPedidoDto(
                clienteId = clienteId,
                visitaId = visitaId,
                idempotenciaClave = clave,
                lineas = lineas.map { LineaNuevaDto(productoId = it.productoId, cantidad = it.cantidad) },
            )
            ResultadoPedido.Creado(api.crear(dto))
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            // Un 409 con faltantes se informa como falta de existencias; el resto se trata como error.
            val faltantesAutoritativos = e.takeIf { it.code() == 409 }?.let { cuerpo(it) }?.lineas
            if (!faltantesAutoritativos.isNullOrEmpty()) {
                ResultadoPedido.SinExistencias(faltantesAutoritativos)
            } else {
                ResultadoPedido.Error(mensajeDeError(e, alCrear = true))
            }
        } catch (e: Exception) {
            ResultadoPedido.Error(mensajeDeError(e, alCrear = true))
        }

    /**
     * total rounds each unit price to whole cents before multiplying by quantity. For example, a
     * price of 1.999 with quantity 2 gives 200 cents times 2, which is 400, returned as 4.0, and a
     * null price counts as zero. admitePedido needs fecha as an ISO yyyy-MM-dd date, because
     * LocalDate.parse throws otherwise.
     */
    companion object {
        // Formato de fecha y hora de [fechaYHoraLocal].
        private val FECHA_Y_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

        /** Una visita admite un pedido si es de hoy y no está cancelada ni reprogramada. */
        fun admitePedido(visita: DetalleVisitaDto, hoy: LocalDate): Boolean =
            visita.estadoCodigo !in setOf("cancelada", "reprogramada") &&
                LocalDate.parse(visita.fecha) == hoy

        /** Una cantidad es válida si está entre 1 y lo disponible informado. */
        fun cantidadValida(cantidad: Int?, disponible: Int): Boolean =
            cantidad != null && cantidad in 1..disponible

        /** Total del pedido a partir de los subtotales por línea. Redondeado a la centésima. */
        fun total(lineas: List<LineaCarrito>): Double =
            lineas.sumOf { Math.round((it.precio ?: 0.0) * 100) * it.cantidad } / 100.0

        /** Subtotal de una línea. */
        fun subtotal(linea: LineaCarrito) = total(listOf(linea))

        /**
         * Convierte la fecha UTC ISO-8601 del backend a fecha local (YYYY-MM-DD) en [zona], por
         * defecto el huso del sistema.
         */
        fun fechaLocal(iso: String, zona: ZoneId = ZoneId.systemDefault()): String =
            Instant.parse(iso).atZone(zona).toLocalDate().toString()

        /**
         * Como [fechaLocal] pero completa con la hora (`yyyy-MM-dd HH:mm`). Por defecto usa el huso
         * del sistema.
         */
        fun fechaYHoraLocal(iso: String, zona: ZoneId = ZoneId.systemDefault()): String =
            Instant.parse(iso).atZone(zona).format(FECHA_Y_HORA)

        /**
         * Mapea el origen de la excepción a un recurso de string (no a texto plano).
         *
         * El 400 distingue el motivo del rechazo (`visita_invalida` / `sin_precio`); cualquier otro
         * 400 cae en un mensaje genérico de datos inválidos. [alCrear] sólo cambia el significado del
         * 404: al registrar un pedido significa "cliente no encontrado"; al consultar, "pedido no encontrado".
         */
        fun mensajeDeError(e: Exception, alCrear: Boolean = false): Int = when (e) {
            is IOException -> R.string.error_network
            is HttpException -> when (e.code()) {
                // Only a 400 reads motivo. A null or unknown motivo, including one from an
                // unreadable body, falls back to pedido_datos_invalidos.
                400 -> when (cuerpo(e)?.motivo) {
                    "visita_invalida" -> R.string.pedido_visita_invalida
                    "sin_precio" -> R.string.pedido_sin_precio
                    else -> R.string.pedido_datos_invalidos
                }
                403 -> R.string.pedido_cliente_ajeno
                // crear passes alCrear = true, while pedidos and detalle keep the default, so for
                // them a 404 means the order was not found.
                404 -> if (alCrear) R.string.cliente_no_encontrado else R.string.pedido_no_encontrado
                409 -> R.string.pedido_sin_existencias
                else -> R.string.error_server
            }
            else -> R.string.error_unknown
        }

        /** Cuerpo de error de la respuesta, o null si no hay o no se puede leer. */
        internal fun cuerpo(e: HttpException): ErrorPedidoDto? =
            try {
                // The error body can be read only once, and each path calls this at most once per
                // exception: crear for a 409 and mensajeDeError for a 400. A null body string
                // makes Gson return null.
                Gson().fromJson(e.response()?.errorBody()?.string(), ErrorPedidoDto::class.java)
            } catch (_: Exception) {
                // Malformed JSON or a read failure also yields null, so callers fall back to their
                // generic message.
                null
            }
    }
}
