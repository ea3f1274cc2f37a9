/*
 * Holds a client's id, name, type and country; ciudad and telefono default to null when absent.
 */
package com.weltaza.medisupply.mobile.data.models

data class ClienteAsignadoDto(
    val id: Int,
    val nombre: String,
    val tipoClienteCodigo: String,
    val tipo: String,
    val ciudad: String? = null,
    val paisCodigo: String,
    val telefono: String? = null
)
