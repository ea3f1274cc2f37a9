/*
 * Exactly one of three sealed states holds at a time, so a when over loading, visit list or error
 * covers every case.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.VisitaDto

/** Estado de la pantalla de agenda del día. */
sealed class EstadoAgenda {
    object Cargando : EstadoAgenda()
    data class Lista(val visitas: List<VisitaDto>) : EstadoAgenda()
    data class Error(val mensajeResId: Int) : EstadoAgenda()
}
