/*
 * Three values are required, while fechaProgramada and observaciones default to null when they are
 * left out at construction.
 */
package com.weltaza.medisupply.mobile.data.models

data class IntentoAnteriorDto(
    val intento: Int,
    val estadoCodigo: String,
    val estado: String,
    val fechaProgramada: String? = null,
    val observaciones: String? = null,
)
