/*
 * Fetches the suggested products for a visit through EvidenciasApiService and wraps them in
 * EstadoRecomendaciones. Any failure becomes an error state carrying the message from
 * AgendaVisitas.mensajeDeError. The companion maps reason codes to string resources.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.network.EvidenciasApiService
import java.util.concurrent.CancellationException

/**
 * Trae los productos sugeridos para una visita y traduce el motivo —que el
 * backend entrega como código— al mensaje de presentación.
 */
class RecomendacionesVisita(private val api: EvidenciasApiService) {

    suspend fun deVisita(id: Int): EstadoRecomendaciones = try {
        EstadoRecomendaciones.Lista(api.recomendaciones(id).recomendaciones)
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine still propagates instead of turning into an
        // error state.
        throw e
    } catch (e: Exception) {
        EstadoRecomendaciones.Error(AgendaVisitas.mensajeDeError(e))
    }

    /**
     * Unknown codes fall back to motivo_otro, so a new backend code still shows a generic message.
     */
    companion object {
        /** Mensaje de presentación para cada código de motivo del servicio. */
        fun motivoResId(codigo: String): Int = when (codigo) {
            "agotado" -> R.string.motivo_agotado
            "perfil" -> R.string.motivo_perfil
            "ubicacion" -> R.string.motivo_ubicacion
            "pronostico" -> R.string.motivo_pronostico
            "temporada" -> R.string.motivo_temporada
            "parecidas" -> R.string.motivo_parecidas
            else -> R.string.motivo_otro
        }
    }
}
