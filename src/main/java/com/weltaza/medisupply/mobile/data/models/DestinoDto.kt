/*
 * Describes a destination; only the client name is required, and the other fields default to null.
 */
package com.weltaza.medisupply.mobile.data.models

data class DestinoDto(
    val cliente: String,
    val direccion: String? = null,
    val ciudad: String? = null,
    val latitud: Double? = null,
    val longitud: Double? = null,
)
