/*
 * Wraps a single integer cantidad, the only field this payload carries.
 */
package com.weltaza.medisupply.mobile.data.models

data class PonerLineaDto(
    val cantidad: Int,
)
