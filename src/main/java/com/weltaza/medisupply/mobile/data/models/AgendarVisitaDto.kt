/*
 * Holds the client id, date and start time for scheduling a visit.
 */
package com.weltaza.medisupply.mobile.data.models

data class AgendarVisitaDto(
    val clienteId: Int,
    val fecha: String,
    val horaInicio: String
)
