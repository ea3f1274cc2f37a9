/*
 * Holds stateless form checks for passwords and email addresses; each is a pure Boolean function
 * with no shared state, so they can be called in any order.
 */
package com.weltaza.medisupply.mobile.data.validacion

/**
 * Validaciones de formulario compartidas.
 */
object Validacion {
    const val LARGO_MINIMO_CLAVE = 8

    /**
     * Regla uniforme de seguridad de clave: mínimo [LARGO_MINIMO_CLAVE]
     * caracteres, al menos una letra y al menos un dígito.
     */
    fun claveValida(clave: String): Boolean =
        clave.length >= LARGO_MINIMO_CLAVE &&
            clave.any { it.isLetter() } &&
            clave.any { it.isDigit() }

    private val EMAIL = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    fun emailValido(email: String): Boolean =
        email.length <= 200 && EMAIL.matches(email)
}
