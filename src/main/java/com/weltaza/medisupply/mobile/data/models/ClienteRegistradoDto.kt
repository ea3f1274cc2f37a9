/*
 * Holds a registered client's id, name and email.
 */
package com.weltaza.medisupply.mobile.data.models

data class ClienteRegistradoDto(
    val clienteId: Int,
    val nombre: String,
    val email: String
)
