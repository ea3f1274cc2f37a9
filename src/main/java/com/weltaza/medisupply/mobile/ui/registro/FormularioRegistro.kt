package com.weltaza.medisupply.mobile.ui.registro

import com.weltaza.medisupply.mobile.data.models.RegistroClienteDto
import com.weltaza.medisupply.mobile.data.validacion.Validacion

/**
 * Los campos del formulario y sus reglas. La contraseña se repite y el formulario
 * no es válido si las dos no coinciden.
 */
data class FormularioRegistro(
    val nombre: String = "",
    val paisCodigo: String = "",
    val identificacion: String = "",
    val tipoClienteCodigo: String = "",
    val responsable: String = "",
    val email: String = "",
    val clave: String = "",
    val confirmacion: String = "",
) {
    /** La confirmación escrita y distinta de la clave. */
    val clavesDistintas get() = confirmacion.isNotEmpty() && clave != confirmacion

    /** La clave escrita no cumple `Validacion.claveValida`. */
    val claveDebil get() = clave.isNotEmpty() && !Validacion.claveValida(clave)

    /** El email escrito no cumple `Validacion.emailValido`. */
    val emailInvalido get() = email.isNotEmpty() && !Validacion.emailValido(email.trim())

    /** Todo lleno, el email bien formado, la clave válida y las dos contraseñas iguales. */
    val valido: Boolean get() =
        nombre.trim().length >= 2 &&
            paisCodigo.isNotEmpty() &&
            identificacion.isNotBlank() &&
            tipoClienteCodigo.isNotEmpty() &&
            responsable.trim().length >= 2 &&
            Validacion.emailValido(email.trim()) &&
            Validacion.claveValida(clave) &&
            clave == confirmacion

    /** El cuerpo que viaja al servidor, sin la confirmación. */
    fun aDto() = RegistroClienteDto(
        nombre = nombre.trim(),
        tipoClienteCodigo = tipoClienteCodigo,
        paisCodigo = paisCodigo,
        identificacionTributaria = identificacion.trim(),
        responsable = responsable.trim(),
        email = email.trim(),
        clave = clave,
    )
}
