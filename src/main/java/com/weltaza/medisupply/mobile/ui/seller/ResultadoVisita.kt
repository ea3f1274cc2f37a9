/*
 * Outcome of scheduling a visit, read by NuevaVisitaViewModel: either the saved visit or a string
 * resource id for a recoverable failure.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto

/** Resultado de agendar una visita. */
sealed class ResultadoVisita {
    data class Guardada(val visita: DetalleVisitaDto) : ResultadoVisita()

    /** Fallo recuperable; [mensajeResId] es el recurso de cadena a mostrar. */
    data class Error(val mensajeResId: Int) : ResultadoVisita()
}
