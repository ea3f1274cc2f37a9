/*
 * Route for one date with its stops and totals; polilinea defaults to null.
 */
package com.weltaza.medisupply.mobile.data.models

data class RutaDto(
    val fecha: String,
    val paradas: List<ParadaDto>,
    val totalMetros: Int,
    val totalMinutos: Int,
    val fuente: String,
    val polilinea: String? = null,
)
