/*
 * Has the same shape as PaginaPedidosDto, but datos holds ProductoDto items instead of PedidoDto.
 */
package com.weltaza.medisupply.mobile.data.models

data class PaginaProductosDto(
    val datos: List<ProductoDto>,
    val total: Int,
    val pagina: Int,
    val tamano: Int,
)
