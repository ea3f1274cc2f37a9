/*
 * Sealed states for the route screen: loading, one RutaDto, or an error given as a resource id.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.RutaDto

/** Estado de la pantalla de ruta optimizada. */
sealed class EstadoRuta {
    object Cargando : EstadoRuta()
    data class Lista(val ruta: RutaDto) : EstadoRuta()
    data class Error(val mensajeResId: Int) : EstadoRuta()
}
