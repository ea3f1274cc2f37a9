/*
 * Order list screen states: loading, a list of PedidoDto, or an error holding an Int mensajeResId.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import com.weltaza.medisupply.mobile.data.models.PedidoDto

/** Estado de la lista de pedidos del vendedor. */
sealed class EstadoPedidos {
    object Cargando : EstadoPedidos()
    data class Lista(val pedidos: List<PedidoDto>) : EstadoPedidos()
    data class Error(val mensajeResId: Int) : EstadoPedidos()
}
