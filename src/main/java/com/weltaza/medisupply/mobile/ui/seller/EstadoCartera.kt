/*
 * Exactly one state holds at a time, and a when over it must handle all three cases.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto

/** Estado de la pantalla de cartera (clientes asignados). */
sealed class EstadoCartera {
    object Cargando : EstadoCartera()
    data class Lista(val clientes: List<ClienteAsignadoDto>) : EstadoCartera()
    /**
     * Holds a resource id, not the message text.
     */
    data class Error(val mensajeResId: Int) : EstadoCartera()
}
