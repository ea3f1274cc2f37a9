/*
 * Holds a confirmation's idempotency key and an optional delivery date, null by default.
 */
package com.weltaza.medisupply.mobile.data.models

data class ConfirmarCarritoDto(
    val idempotenciaClave: String,
    val fechaEntregaDeseada: String? = null,
)
