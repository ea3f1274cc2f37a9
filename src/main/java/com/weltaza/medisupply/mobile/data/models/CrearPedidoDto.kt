/*
 * Describes a new order: client, a nullable visit id with no default, key and lines.
 */
package com.weltaza.medisupply.mobile.data.models

data class CrearPedidoDto(
    val clienteId: Int,
    val visitaId: Int?,
    val idempotenciaClave: String,
    val lineas: List<LineaNuevaDto>,
)
