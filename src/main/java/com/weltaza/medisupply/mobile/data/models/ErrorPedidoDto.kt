/*
 * Optional details of an order error; every field defaults to null.
 */
package com.weltaza.medisupply.mobile.data.models

data class ErrorPedidoDto(
    val motivo: String? = null,
    val lineas: List<FaltanteDto>? = null,
    val fechaMasTemprana: String? = null,
    val productos: List<Int>? = null,
)
