/*
 * Outcome of a sign-up: the registered email or an error message resource.
 */
package com.weltaza.medisupply.mobile.ui.registro

sealed class ResultadoRegistro {
    data class Registrado(val email: String) : ResultadoRegistro()
    data class Error(val mensajeResId: Int) : ResultadoRegistro()
}
