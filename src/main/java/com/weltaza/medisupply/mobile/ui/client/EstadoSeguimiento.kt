/*
 * Holds one delivery's tracking state: loading, an error as a string resource id, or ready with
 * its tracking data.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto

sealed class EstadoSeguimiento {
    data object Cargando : EstadoSeguimiento()
    data class Error(@StringRes val mensajeResId: Int) : EstadoSeguimiento()
    data class Listo(val seguimiento: SeguimientoEntregaDto) : EstadoSeguimiento()
}
