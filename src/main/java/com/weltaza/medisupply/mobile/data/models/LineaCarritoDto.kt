/*
 * Five values are required, while precioUnitario and subtotal are nullable Doubles that default to
 * null, so any price arithmetic must handle missing values.
 */
package com.weltaza.medisupply.mobile.data.models

data class LineaCarritoDto(
    val productoId: Int,
    val producto: String,
    val referencia: String,
    val cantidad: Int,
    val precioUnitario: Double? = null,
    val subtotal: Double? = null,
    val disponible: Int,
)
