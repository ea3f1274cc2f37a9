/*
 * Describes a product whose description, price and currency code default to null.
 */
package com.weltaza.medisupply.mobile.data.models

data class ProductoDto(
    val id: Int,
    val nombre: String,
    val descripcion: String? = null,
    val tipoBodegaCodigo: String,
    val precio: Double? = null,
    val monedaCodigo: String? = null
)
