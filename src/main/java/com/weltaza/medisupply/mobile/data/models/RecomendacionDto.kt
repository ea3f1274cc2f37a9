/*
 * Describes one recommended product; the replaced product defaults to null and the reasons to an
 * empty list.
 */
package com.weltaza.medisupply.mobile.data.models

data class RecomendacionDto(
    val productoId: Int,
    val nombre: String,
    val referencia: String,
    val categoria: String,
    val disponibles: Int,
    val tipo: String,
    val reemplazaA: ReemplazoDto? = null,
    val motivos: List<MotivoDto> = emptyList()
)
