/*
 * Carries one stop record: client, date, start and end times, state code with its label, and an
 * integer order.
 */
package com.weltaza.medisupply.mobile.data.models

/**
 * The address, coordinates and DesplazamientoDto default to null, so the object can be built
 * without them.
 */
data class ParadaDto(
    val id: Int,
    val clienteId: Int,
    val cliente: String,
    val fecha: String,
    val horaInicio: String,
    val horaFin: String,
    val estadoCodigo: String,
    val estado: String,
    val orden: Int,
    val direccion: String? = null,
    val latitud: Double? = null,
    val longitud: Double? = null,
    val desplazamiento: DesplazamientoDto? = null,
)
