/*
 * All six values are required and non-null, unlike the nullable precioUnitario and subtotal in
 * LineaCarritoDto.
 */
package com.weltaza.medisupply.mobile.data.models

data class LineaPedidoDto(
    val productoId: Int,
    val producto: String,
    val referencia: String,
    val cantidad: Int,
    val precioUnitario: Double,
    val subtotal: Double,
)
