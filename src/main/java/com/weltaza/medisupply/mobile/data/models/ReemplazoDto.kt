/*
 * Identifies by id and name the product a recommendation replaces.
 */
package com.weltaza.medisupply.mobile.data.models

data class ReemplazoDto(
    val productoId: Int,
    val nombre: String
)
