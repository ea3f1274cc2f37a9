/*
 * Visit outcome; suggestions and each coordinate may be null, while contact and findings are
 * required.
 */
package com.weltaza.medisupply.mobile.data.models

data class ResultadoVisitaDto(
    val contacto: String,
    val hallazgos: String,
    val sugerencias: String?,
    val latitud: Double?,
    val longitud: Double?
)
