/*
 * Pairs a supplier with its unit price, currency and delivery days.
 */
package com.weltaza.medisupply.mobile.data.models

data class ProveedorDeProductoDto(
    val id: Int,
    val nombre: String,
    val precioUnitario: Double,
    val monedaCodigo: String,
    val tiempoEntregaDias: Int
)
