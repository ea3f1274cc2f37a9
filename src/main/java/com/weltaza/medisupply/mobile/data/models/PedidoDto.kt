/*
 * Carries one pedido record with client, country code, creation date, state, total amount and
 * currency code.
 */
package com.weltaza.medisupply.mobile.data.models

/**
 * visitaId, both fechaEntrega fields and the etapa pair are nullable and default to null.
 */
data class PedidoDto(
    val id: Int,
    val clienteId: Int,
    val cliente: String,
    val paisCodigo: String,
    val visitaId: Int? = null,
    val fechaCreacion: String,
    val estadoCodigo: String,
    val estado: String,
    val total: Double,
    val monedaCodigo: String,
    val fechaEntregaEstimada: String? = null,
    val etapaCodigo: String? = null,
    val etapa: String? = null,
    val fechaEntregaDeseada: String? = null,
)
