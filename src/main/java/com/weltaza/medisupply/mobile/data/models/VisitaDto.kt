/*
 * Has the same fields as VisitaClienteDto plus clienteId and cliente; dates and times stay plain
 * strings.
 */
package com.weltaza.medisupply.mobile.data.models

data class VisitaDto(
    val id: Int,
    val clienteId: Int,
    val cliente: String,
    val fecha: String,
    val horaInicio: String,
    val horaFin: String,
    val estadoCodigo: String,
    val estado: String
)
