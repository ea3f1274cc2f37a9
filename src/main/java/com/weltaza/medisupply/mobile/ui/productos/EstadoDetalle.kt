/*
 * Represents the detail screen as one state at a time. DetalleProductoViewModel publishes
 * Cargando, then whatever CatalogoProductos.detalle returns.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto

/** Estado de la pantalla de detalle: cargando, el producto o un error. */
sealed class EstadoDetalle {
    object Cargando : EstadoDetalle()
    data class Listo(val producto: DetalleProductoDto) : EstadoDetalle()
    data class Error(@StringRes val mensajeResId: Int) : EstadoDetalle()
}
