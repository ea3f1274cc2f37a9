/*
 * Immutable record of one delivery attempt for an order; the schedule, estimated arrival and
 * vehicle default to null, and the destination is required.
 */
package com.weltaza.medisupply.mobile.data.models

data class SeguimientoEntregaDto(
    val id: Int,
    val pedidoId: Int,
    val intento: Int,
    val estadoCodigo: String,
    val estado: String,
    val fechaProgramada: String? = null,
    val llegadaEstimada: String? = null,
    val destino: DestinoDto,
    val vehiculo: VehiculoDeLaEntregaDto? = null
)
