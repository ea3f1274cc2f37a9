/*
 * Holds one latitude and longitude reading with its date as text.
 */
package com.weltaza.medisupply.mobile.data.models

data class PosicionDto(
    val latitud: Double,
    val longitud: Double,
    val fecha: String
)
