/*
 * Runs a step-by-step login and publishes each step as a LoginState that the screen observes
 * through loginState. Step one sends the credentials. The server's answer then leads to one of
 * three outcomes: a TOTP code (with authenticator registration data when it is first being set
 * up), a new password, or a session token. The challenge string the server returns is kept in
 * desafio between steps. Every server answer goes through seguir, and every failure goes through
 * fallar. fallar drops the challenge and the stored token, so the user starts over from step one.
 */
package com.weltaza.medisupply.mobile.ui.login

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.models.CambiarClaveDto
import com.weltaza.medisupply.mobile.data.models.LoginAnswerDto
import com.weltaza.medisupply.mobile.data.models.LoginCredentialsDto
import com.weltaza.medisupply.mobile.data.models.PantallaDto
import com.weltaza.medisupply.mobile.data.models.SegundoFactorDto
import com.weltaza.medisupply.mobile.data.network.AuthApiService
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel(
    private val auth: AuthApiService,
    private val tokenManager: AlmacenDeToken
) : ViewModel() {

    /**
     * Only this class writes the state. The screen reads it through the read-only loginState view,
     * which starts at Idle.
     */
    private val _loginState = MutableStateFlow<LoginState>(LoginState.Idle)
    val loginState: StateFlow<LoginState> = _loginState

    /** Desafío en curso entre pasos 1→2 (segundo factor) y 1→3 (cambio de clave). */
    private var desafio: String? = null

    /** Paso 1: validar las credenciales. */
    fun login(email: String, password: String) {
        // Requests run in viewModelScope, so they are cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            _loginState.value = LoginState.Loading
            try {
                val credentials = LoginCredentialsDto(email, password)
                // A failure in any later call also lands in this catch, including the menu request
                // made inside seguir.
                seguir(auth.login(credentials))
            } catch (e: Exception) {
                fallar(e)
            }
        }
    }

    /** Paso 2: validar el código TOTP que pidió el paso anterior. */
    fun enviarCodigo(codigo: String) {
        // The call is ignored unless the screen is currently asking for a code and a challenge is
        // held. A stray call after the state has moved on does nothing.
        val pidiendo = _loginState.value as? LoginState.PideCodigo ?: return
        val desafioActual = desafio ?: return
        viewModelScope.launch {
            // copy keeps the registration data, so the secret stays on screen while the request
            // runs. It also clears the previous error.
            _loginState.value = pidiendo.copy(errorResId = null, cargando = true)
            try {
                seguir(auth.segundoFactor(SegundoFactorDto(desafioActual, codigo)))
            } catch (e: HttpException) {
                when (e.code()) {
                    // 401: el desafío ya no es válido.
                    401 -> {
                        // With the challenge cleared, further code submissions return early until
                        // login starts again from step one.
                        desafio = null
                        _loginState.value = LoginState.Error(R.string.error_challenge_expired)
                    }
                    // 403: código mal escrito — se puede reintentar.
                    403 -> _loginState.value = pidiendo.copy(
                        errorResId = R.string.error_code
                    )
                    else -> fallar(e)
                }
            } catch (e: Exception) {
                fallar(e)
            }
        }
    }

    /** Paso 3 (opcional): cambiar la clave caducada. */
    fun enviarClaveNueva(clave: String) {
        // Same guard as for the code: the call only proceeds while the screen asks for a new
        // password and a challenge exists.
        val pidiendo = _loginState.value as? LoginState.PideClaveNueva ?: return
        val desafioActual = desafio ?: return
        viewModelScope.launch {
            _loginState.value = pidiendo.copy(errorResId = null, cargando = true)
            try {
                seguir(auth.cambiarClave(CambiarClaveDto(desafioActual, clave)))
            } catch (e: HttpException) {
                when (e.code()) {
                    // 400: clave rechazada — se puede reintentar.
                    400 -> _loginState.value = pidiendo.copy(
                        errorResId = R.string.error_clave_rechazada
                    )
                    // An expired challenge ends the password change the same way it ends the code
                    // step.
                    401 -> {
                        desafio = null
                        _loginState.value = LoginState.Error(R.string.error_challenge_expired)
                    }
                    else -> fallar(e)
                }
            } catch (e: Exception) {
                fallar(e)
            }
        }
    }

    /** Volver al formulario limpia el desafío del que se iba. */
    fun volverALaClave() {
        // Setting Idle and clearing the challenge makes both step-two and step-three submissions
        // return early.
        desafio = null
        _loginState.value = LoginState.Idle
    }

    /** Interpreta en qué paso quedó la autenticación y actualiza la pantalla. */
    private suspend fun seguir(respuesta: LoginAnswerDto) {
        val token = respuesta.token
        when {
            // Each password-change answer replaces the stored challenge, so later submissions use
            // the newest one.
            respuesta.paso == "cambiar_clave" -> {
                desafio = respuesta.desafio
                _loginState.value = LoginState.PideClaveNueva()
            }
            // A "sesion" answer without a token does not match here and falls through to the code
            // branch below.
            respuesta.paso == "sesion" && token != null -> {
                // Guarda el token de sesión y pide el menú del canal mobile
                // para decidir la pantalla de destino.
                tokenManager.saveToken(token)
                // If this request throws, the caller's catch runs fallar, which also clears the
                // token that was just saved.
                val menu = auth.getMenu("mobile")
                val destino = inicio(menu)
                if (destino != null) {
                    _loginState.value = LoginState.Success(destino)
                } else {
                    // El portal movil es solo para vendedores y clientes.
                    tokenManager.clearToken()
                    _loginState.value = LoginState.Error(R.string.error_wrong_role)
                }
            }
            else -> {
                // Cualquier otro paso pide un código. Al registrar el segundo
                // factor se muestran además el secreto y el enlace otpauth.
                desafio = respuesta.desafio
                val registro = if (respuesta.paso == "registrar_segundo_factor") {
                    RegistroAutenticador(respuesta.secreto.orEmpty(), respuesta.otpauth.orEmpty())
                } else {
                    null
                }
                // registro is null for an ordinary code request, so only registration shows the
                // secret and the otpauth link.
                _loginState.value = LoginState.PideCodigo(registro)
            }
        }
    }

    /**
     * Clasifica el fallo por el estado HTTP: 403 claves mal,
     * 423 cuenta bloqueada o desactivada.
     */
    private fun fallar(e: Exception) {
        // Any failure resets the challenge and the saved token. A retry has to begin again at
        // login.
        desafio = null
        tokenManager.clearToken()
        val errorResId = when (e) {
            is HttpException -> {
                Log.e("LoginViewModel", "HTTP Error al iniciar sesión: ${e.code()}", e)
                when (e.code()) {
                    403 -> R.string.error_credentials
                    // Only a reason of exactly "desactivada" gives the disabled message. Any other
                    // reason, or an unreadable body, gives the locked message.
                    423 -> if (motivo(e) == "desactivada") R.string.error_disabled
                    else R.string.error_locked
                    else -> R.string.error_server
                }
            }
            is IOException -> {
                Log.e("LoginViewModel", "Error de red al iniciar sesión", e)
                R.string.error_network
            }
            else -> {
                Log.e("LoginViewModel", "Error desconocido al iniciar sesión", e)
                R.string.error_unknown
            }
        }
        _loginState.value = LoginState.Error(errorResId)
    }

    /** Lee el campo "motivo" del cuerpo de error, o null si no se puede. */
    private fun motivo(e: HttpException): String? {
        return try {
            val cuerpo = e.response()?.errorBody()?.string()
            // Any read or parse error, or a missing or non-text "motivo" field, yields null
            // instead of throwing.
            Gson().fromJson(cuerpo, Map::class.java)?.get("motivo") as? String
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /** En qué "casa" aterriza cada vendedor o cliente al entrar. */
        fun inicio(menu: List<PantallaDto>): String? = when {
            // Order decides mixed menus. Routes "/sales/orders" and "/client/profile" together
            // give seller_home, because the sales check runs first.
            menu.any { it.ruta.startsWith("/sales/") } -> "seller_home"
            menu.any { it.ruta.startsWith("/client/") } -> "client_home"
            else -> null
        }
    }
}
