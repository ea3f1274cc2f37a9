package com.weltaza.medisupply.mobile.data.models

/**
 * Incluye las líneas del pedido y el historial de estados.
 */
data class DetallePedidoDto(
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
    val lineas: List<LineaPedidoDto> = emptyList(),
    val historial: List<PasoPedidoDto> = emptyList(),
    val etapaCodigo: String? = null,
    val etapa: String? = null,
    val etapas: List<EtapaPedidoDto> = emptyList(),
    val fechaEntregaDeseada: String? = null,
    val motivo: String? = null
)
