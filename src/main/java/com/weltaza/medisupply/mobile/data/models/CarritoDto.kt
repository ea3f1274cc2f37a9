/*
 * Describes a client's cart, with its lines, total, country and currency, and its earliest and
 * latest delivery dates as strings; lineas is empty when not given.
 */
package com.weltaza.medisupply.mobile.data.models

data class CarritoDto(
    val clienteId: Int,
    val cliente: String,
    val paisCodigo: String,
    val monedaCodigo: String,
    val lineas: List<LineaCarritoDto> = emptyList(),
    val total: Double,
    val fechaEntregaMasTemprana: String,
    val fechaEntregaMaxima: String
)
