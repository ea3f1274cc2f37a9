/*
 * Sealed states for the client detail: loading, a ready DetalleClienteDto, or an error given as a
 * message resource id.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.DetalleClienteDto

/** Estado de la ficha de un cliente. */
sealed class EstadoCliente {
    object Cargando : EstadoCliente()
    data class Listo(val cliente: DetalleClienteDto) : EstadoCliente()
    data class Error(val mensajeResId: Int) : EstadoCliente()
}
