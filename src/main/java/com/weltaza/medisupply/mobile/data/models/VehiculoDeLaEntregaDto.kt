/*
 * Pairs a placa string with a posicion that defaults to null when omitted.
 */
package com.weltaza.medisupply.mobile.data.models

data class VehiculoDeLaEntregaDto(
    val placa: String,
    val posicion: PosicionDto? = null
)
