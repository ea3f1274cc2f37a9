/*
 * Immutable value holder for one client registration; every field is required and non-null.
 */
package com.weltaza.medisupply.mobile.data.models

data class RegistroClienteDto(
    val nombre: String,
    val tipoClienteCodigo: String,
    val paisCodigo: String,
    val identificacionTributaria: String,
    val responsable: String,
    val email: String,
    val clave: String
)
