/*
 * Describes one delivery attempt for an order, by attempt number and state, with optional
 * schedule, plate and prior attempt.
 */
package com.weltaza.medisupply.mobile.data.models

data class EntregaDto(
    val id: Int,
    val pedidoId: Int,
    val intento: Int,
    val estadoCodigo: String,
    val estado: String,
    val fechaProgramada: String? = null,
    val placa: String? = null,
    val anterior: IntentoAnteriorDto? = null,
)
