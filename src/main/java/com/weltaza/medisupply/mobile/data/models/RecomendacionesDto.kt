/*
 * Groups recommendations for one visit and client with the algorithm name.
 */
package com.weltaza.medisupply.mobile.data.models

data class RecomendacionesDto(
    val visitaId: Int,
    val clienteId: Int,
    val algoritmo: String,
    val recomendaciones: List<RecomendacionDto>
)
