/*
 * Holds one visit's details as an immutable value: client, date and time span, state code and
 * label, plus optional notes, coordinates and evidence.
 */
package com.weltaza.medisupply.mobile.data.models

/**
 * Every optional field defaults to null, and sinUbicacion to false.
 */
data class DetalleVisitaDto(
    val id: Int,
    val clienteId: Int,
    val cliente: String,
    val fecha: String,
    val horaInicio: String,
    val horaFin: String,
    val estadoCodigo: String,
    val estado: String,
    val direccion: String? = null,
    val contacto: String? = null,
    val hallazgos: String? = null,
    val sugerencias: String? = null,
    val registradaEn: String? = null,
    val latitud: Double? = null,
    val longitud: Double? = null,
    val sinUbicacion: Boolean = false,
    val evidencias: List<EvidenciaDto>? = null,
)
