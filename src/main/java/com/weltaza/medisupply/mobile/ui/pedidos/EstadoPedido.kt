/*
 * Detail screen states: loading, a loaded DetallePedidoDto, or an error holding an Int
 * mensajeResId.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto

/** Estado del detalle de un pedido. */
sealed class EstadoPedido {
    object Cargando : EstadoPedido()
    data class Listo(val pedido: DetallePedidoDto) : EstadoPedido()
    data class Error(val mensajeResId: Int) : EstadoPedido()
}
