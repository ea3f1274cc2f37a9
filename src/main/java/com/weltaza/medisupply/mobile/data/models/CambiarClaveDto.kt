/*
 * Pairs the desafio and clave strings in one value object.
 */
package com.weltaza.medisupply.mobile.data.models

data class CambiarClaveDto(
    val desafio: String,
    val clave: String
)
