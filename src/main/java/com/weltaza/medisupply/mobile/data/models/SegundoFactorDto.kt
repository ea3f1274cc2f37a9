/*
 * Holds a desafio string paired with a codigo string; both are required and non-null.
 */
package com.weltaza.medisupply.mobile.data.models

data class SegundoFactorDto(
    val desafio: String,
    val codigo: String
)
