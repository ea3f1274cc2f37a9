/*
 * Fetches the deliveries list and single-delivery tracking through EntregasApiService, and wraps
 * each result or failure in a state object. The companion functions are pure mappings: status
 * codes to string resources, tracking data to whether a map is shown, and exceptions to error
 * messages, which both fetch methods use for their Error states.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto
import com.weltaza.medisupply.mobile.data.network.EntregasApiService
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Lógica de presentación de Entregas, fuera de Compose: qué recurso lleva
 * cada estado, qué estado anterior tiene una entrega cerrada, si el detalle
 * lleva mapa y en qué error se convierte cada falla. Las pantallas solo pintan
 * lo que esto decide.
 */
class EntregasCliente(private val api: EntregasApiService) {

    /** Las entregas de la institución, o el error que impide verlas. */
    suspend fun entregas(): EstadoEntregas = try {
        EstadoEntregas.Lista(api.entregas())
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the generic Exception catch, otherwise a cancelled
        // coroutine would be turned into an Error state instead of stopping.
        throw e
    } catch (e: Exception) {
        // Any other exception, including HTTP and network failures, becomes a resource id, so the
        // screen never sees the exception.
        EstadoEntregas.Error(mensajeDeError(e))
    }

    /**
     * Same pattern as entregas: any non-cancellation failure becomes Error with a string resource
     * from mensajeDeError.
     */
    suspend fun seguimiento(id: Int): EstadoSeguimiento = try {
        EstadoSeguimiento.Listo(api.seguimiento(id))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        EstadoSeguimiento.Error(mensajeDeError(e))
    }

    companion object {
        /** Código del estado "en camino", tal como lo trae la API. */
        const val EN_CAMINO = "en_transito"

        /**
         * El recurso que describe el estado actual de la entrega. Estados
         * desconocidos devuelven null.
         */
        @StringRes
        fun estado(codigo: String): Int? = when (codigo) {
            "programada" -> R.string.entrega_programada
            // Uses the shared constant so this mapping and conMapa agree on the in-transit code.
            EN_CAMINO -> R.string.entrega_en_camino
            else -> null
        }

        /** El recurso para el estado anterior, si la entrega ya está cerrada. */
        @StringRes
        fun anterior(codigo: String): Int? = when (codigo) {
            "no_realizada" -> R.string.entrega_anterior_no_realizada
            "cancelada" -> R.string.entrega_anterior_cancelada
            "rechazada" -> R.string.entrega_anterior_rechazada
            else -> null
        }

        /**
         * Un mapa solo tiene sentido cuando la entrega va en camino, el
         * transporte reportó su posición y el destino tiene coordenadas: sin
         * cualquiera de las tres no hay nada que pintar.
         */
        fun conMapa(s: SeguimientoEntregaDto): Boolean =
            s.estadoCodigo == EN_CAMINO &&
                s.vehiculo?.posicion != null &&
                s.destino.latitud != null &&
                s.destino.longitud != null

        /**
         * El mensaje que ve el usuario. 403 y 404 tienen su propio mensaje en
         * vez de uno genérico.
         */
        @StringRes
        fun mensajeDeError(e: Exception): Int = when (e) {
            is HttpException -> when (e.code()) {
                // For example an HttpException with code 404 maps to entrega_no_encontrada, while
                // 500 falls to error_server.
                404 -> R.string.entrega_no_encontrada
                403 -> R.string.entregas_solo_instituciones
                else -> R.string.error_server
            }
            is IOException -> R.string.error_network
            else -> R.string.error_unknown
        }
    }
}
