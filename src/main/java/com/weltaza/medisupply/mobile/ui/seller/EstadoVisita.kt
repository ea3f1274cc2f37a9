/*
 * Sealed states for the visit screen: loading, a ready DetalleVisitaDto, or an error holding a
 * message resource id rather than text.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto

/** Estado de la pantalla de ejecución de una visita. */
sealed class EstadoVisita {
    object Cargando : EstadoVisita()
    data class Listo(val visita: DetalleVisitaDto) : EstadoVisita()
    data class Error(val mensajeResId: Int) : EstadoVisita()
}
