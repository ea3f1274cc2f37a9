/*
 * Models the Entregas tab as one of three states: loading, an error holding a string resource id,
 * or the loaded delivery list.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.EntregaDto

/** Estado de la pestaña *Entregas* del panel. */
sealed class EstadoEntregas {
    data object Cargando : EstadoEntregas()
    data class Error(@StringRes val mensajeResId: Int) : EstadoEntregas()
    data class Lista(val entregas: List<EntregaDto>) : EstadoEntregas()
}
