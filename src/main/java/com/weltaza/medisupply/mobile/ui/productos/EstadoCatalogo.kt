/*
 * Represents the catalog screen as exactly one state at a time, so the UI handles each case
 * separately.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.ProductoDto

/** Estado de la pantalla del catálogo: cargando, la lista o un error. */
sealed class EstadoCatalogo {
    object Cargando : EstadoCatalogo()
    data class Lista(val productos: List<ProductoDto>) : EstadoCatalogo()
    /**
     * Carries a string resource id rather than text, so the screen resolves the message itself.
     */
    data class Error(@StringRes val mensajeResId: Int) : EstadoCatalogo()
}
