/*
 * Holds one state step: code, label, a desde value and an optional hasta.
 */
package com.weltaza.medisupply.mobile.data.models

data class PasoPedidoDto(
    val estadoCodigo: String,
    val estado: String,
    val desde: String,
    val hasta: String? = null,
)
