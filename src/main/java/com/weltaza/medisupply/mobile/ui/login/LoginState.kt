/*
 * Models the login screen's states as a sealed set, so a `when` over LoginState can cover every
 * case without an else branch.
 */
package com.weltaza.medisupply.mobile.ui.login

/** Estados visibles del ViewModel del login. */
sealed class LoginState {
    object Idle : LoginState()

    object Loading : LoginState()

    /**
     * Pide el código 2FA.
     * [registro] es opcional y se muestra en la pantalla cuando está presente.
     */
    data class PideCodigo(
        val registro: RegistroAutenticador? = null,
        val errorResId: Int? = null,
        val cargando: Boolean = false,
    ) : LoginState()

    /** Pide al usuario una clave nueva. */
    data class PideClaveNueva(
        val errorResId: Int? = null,
        val cargando: Boolean = false,
    ) : LoginState()

    /**
     * Carries the destination route as a plain string.
     */
    data class Success(val route: String) : LoginState()
    /**
     * Errors here and in the prompt states are Int ids, not message text.
     */
    data class Error(val messageResId: Int) : LoginState()
}
