/*
 * Wraps the cart API calls so that every outcome comes back as a ResultadoCarrito or
 * ResultadoConfirmacion value instead of an exception. Query, put and remove all go through
 * intentar. Confirmation has its own handler that reads the HTTP error body once and picks a
 * specific outcome for 409 conflicts. Any other failure becomes a string resource through
 * mensajeDeError. The companion also maps a cart to screen rows and converts between UTC epoch
 * milliseconds and calendar days.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.CarritoDto
import com.weltaza.medisupply.mobile.data.models.ConfirmarCarritoDto
import com.weltaza.medisupply.mobile.data.models.ErrorPedidoDto
import com.weltaza.medisupply.mobile.data.models.PonerLineaDto
import com.weltaza.medisupply.mobile.data.network.CarritoApiService
import retrofit2.HttpException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CancellationException

/**
 * Cliente del carrito: traduce las respuestas y errores del backend a un resultado de dominio.
 */
class CarritoCliente(private val api: CarritoApiService) {

    /** Carga el carrito activo. */
    suspend fun consultar(): ResultadoCarrito = intentar { api.carrito() }

    /** Agrega/actualiza una cantidad. */
    suspend fun poner(productoId: Int, cantidad: Int): ResultadoCarrito =
        intentar { api.poner(productoId, PonerLineaDto(cantidad)) }

    /** Quita una línea. */
    suspend fun quitar(productoId: Int): ResultadoCarrito = intentar { api.quitar(productoId) }

    /**
     * Confirma el carrito. Si el servidor rechaza la fecha, [ResultadoConfirmacion.FechaImposible]
     * trae la fecha más temprana que acepta.
     */
    suspend fun confirmar(clave: String, fechaDeseada: String?): ResultadoConfirmacion = try {
        ResultadoConfirmacion.Creado(api.confirmar(ConfirmarCarritoDto(clave, fechaDeseada)))
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine stops
        // instead of being reported as an error.
        throw e
    } catch (e: HttpException) {
        // El cuerpo del error se lee una vez y alimenta tanto el mensaje como los motivos.
        val cuerpo = PedidosVendedor.cuerpo(e)
        val fecha = cuerpo?.fechaMasTemprana
        when {
            // Order matters: a 409 that lists lines wins over any motivo, and the !! cannot fail
            // because isNullOrEmpty is false only when cuerpo and its lineas both exist.
            e.code() == 409 && !cuerpo?.lineas.isNullOrEmpty() ->
                ResultadoConfirmacion.SinExistencias(cuerpo!!.lineas!!)
            // A fecha_imposible 409 without fechaMasTemprana falls to the else branch, where
            // mensajeDeError yields pedido_sin_existencias.
            e.code() == 409 && cuerpo?.motivo == "fecha_imposible" && fecha != null ->
                ResultadoConfirmacion.FechaImposible(fecha)
            e.code() == 409 && cuerpo?.motivo == "carrito_vacio" ->
                ResultadoConfirmacion.Vacio
            else -> ResultadoConfirmacion.Error(mensajeDeError(e, alConfirmar = true, cuerpo = cuerpo))
        }
    } catch (e: Exception) {
        // Non-HTTP failures end here: an IOException maps to error_network and anything else to
        // error_unknown.
        ResultadoConfirmacion.Error(mensajeDeError(e, alConfirmar = true))
    }

    /**
     * Shared by consultar, poner and quitar, so any failure other than cancellation becomes Error
     * with the resource from mensajeDeError, whose default cuerpo parses the HTTP body itself.
     */
    private suspend fun intentar(llamada: suspend () -> CarritoDto): ResultadoCarrito = try {
        ResultadoCarrito.Listo(llamada())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ResultadoCarrito.Error(mensajeDeError(e))
    }

    companion object {
        /**
         * Mapea un fallo a un mensaje localizado. [cuerpo] permite a la confirmación reusar el cuerpo
         * del error ya leído.
         */
        fun mensajeDeError(
            e: Exception,
            alConfirmar: Boolean = false,
            cuerpo: ErrorPedidoDto? = (e as? HttpException)?.let { PedidosVendedor.cuerpo(it) },
        ): Int =
            when (e) {
                is IOException -> R.string.error_network
                is HttpException -> when (e.code()) {
                    // Sin precio: mensaje propio al confirmar, otro al poner.
                    // Sin motivo conocido cae al genérico.
                    400 -> when {
                        // Any 400 whose motivo is not sin_precio, including one with no readable
                        // body, gives pedido_datos_invalidos.
                        cuerpo?.motivo != "sin_precio" -> R.string.pedido_datos_invalidos
                        alConfirmar -> R.string.carrito_sin_precio
                        else -> R.string.sin_precio
                    }
                    // Cliente sin institución.
                    403 -> R.string.carrito_sin_institucion
                    // Carrito lleno si el motivo lo dice; si no, sin existencias.
                    409 -> if (cuerpo?.motivo == "carrito_lleno")
                        R.string.carrito_lleno
                    else
                        R.string.pedido_sin_existencias
                    else -> R.string.error_server
                }
                else -> R.string.error_unknown
            }

        /** Proyecta el carrito a las filas que pinta la pantalla. */
        fun lineas(carrito: CarritoDto): List<LineaCarrito> =
            carrito.lineas.map {
                LineaCarrito(
                    productoId = it.productoId,
                    nombre = it.producto,
                    cantidad = it.cantidad,
                    precio = it.precioUnitario,
                    monedaCodigo = carrito.monedaCodigo,
                    disponible = it.disponible,
                )
            }

        // Utilidades de calendario en UTC: un día es escogible si cae dentro de [desde, hasta].
        fun escogible(utcMillis: Long, desde: LocalDate, hasta: LocalDate): Boolean {
            // Both bounds are inclusive: with desde and hasta both 1970-01-01, utcMillis 0 is
            // choosable and 86400000 is not.
            val dia = dia(utcMillis)
            return !dia.isBefore(desde) && !dia.isAfter(hasta)
        }
        fun dia(utcMillis: Long): LocalDate =
            Instant.ofEpochMilli(utcMillis).atZone(ZoneOffset.UTC).toLocalDate()
        /**
         * Returns UTC midnight of the day, so dia(milisegundos(d)) gives d back; for 1970-01-02 it
         * returns 86400000.
         */
        fun milisegundos(dia: LocalDate): Long =
            dia.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    }
}
