/*
 * Immutable record of one sanitary registration, with its expiry date kept as a string.
 */
package com.weltaza.medisupply.mobile.data.models

data class RegistroSanitarioDto(
    val normaSanitaria: String,
    val numero: String,
    val fechaVencimiento: String
)
