/*
 * Only disponible is required; total and reservado default to null, so readers must handle their
 * absence.
 */
package com.weltaza.medisupply.mobile.data.models

data class InventarioDto(
    val total: Int? = null,
    val reservado: Int? = null,
    val disponible: Int,
)
