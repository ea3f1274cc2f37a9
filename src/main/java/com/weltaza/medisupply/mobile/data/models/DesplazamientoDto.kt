/*
 * Holds a trip's distance in metres, its minutes and its slack minutes, all as integers.
 */
package com.weltaza.medisupply.mobile.data.models

data class DesplazamientoDto(
    val metros: Int,
    val minutos: Int,
    val holguraMinutos: Int,
)
