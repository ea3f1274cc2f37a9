/*
 * Wraps a page of PedidoDto items in datos, alongside the integer fields total, pagina and tamano.
 */
package com.weltaza.medisupply.mobile.data.models

data class PaginaPedidosDto(
    val datos: List<PedidoDto>,
    val total: Int,
    val pagina: Int,
    val tamano: Int,
)
