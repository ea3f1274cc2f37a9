/*
 * Holds an id plus date, start-hour, end-hour, state-code and state strings; every field is
 * required.
 */
package com.weltaza.medisupply.mobile.data.models

data class VisitaClienteDto(
    val id: Int,
    val fecha: String,
    val horaInicio: String,
    val horaFin: String,
    val estadoCodigo: String,
    val estado: String
)
