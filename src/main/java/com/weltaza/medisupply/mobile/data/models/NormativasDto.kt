/*
 * Holds cumplidas and pendientes counts plus registros, which defaults to an empty list when
 * omitted.
 */
package com.weltaza.medisupply.mobile.data.models

data class NormativasDto(
    val cumplidas: Int,
    val pendientes: Int,
    val registros: List<RegistroSanitarioDto> = emptyList(),
)
