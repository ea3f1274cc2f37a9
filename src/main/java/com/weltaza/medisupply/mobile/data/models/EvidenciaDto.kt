/*
 * Carries five required values; bytes is a Long, so sizes beyond the Int range still fit.
 */
package com.weltaza.medisupply.mobile.data.models

data class EvidenciaDto(
    val id: Int,
    val visitaId: Int,
    val duracionSegundos: Int,
    val bytes: Long,
    val subidaEn: String,
)
