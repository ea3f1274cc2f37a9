/*
 * Checks login and registration rules through LoginViewModel, RegistroCliente and ApiClient, with
 * no screen, against the backend that the Entorno rule holds. Each test steers that backend in one
 * of three ways: by editing its state, by forcing status codes through averia, or by pointing the
 * base URL at a dead port. It then compares the resulting LoginState or ResultadoRegistro with a
 * string resource. Login work runs on the main looper, so esperar pumps Robolectric's looper until
 * the state settles.
 */
package com.weltaza.medisupply.mobile

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.weltaza.medisupply.mobile.data.local.TokenManager
import com.weltaza.medisupply.mobile.data.network.ApiClient
import com.weltaza.medisupply.mobile.data.network.agenteDeLaApp
import com.weltaza.medisupply.mobile.ui.login.LoginState
import com.weltaza.medisupply.mobile.ui.login.LoginViewModel
import com.weltaza.medisupply.mobile.ui.registro.FormularioRegistro
import com.weltaza.medisupply.mobile.ui.registro.RegistroCliente
import com.weltaza.medisupply.mobile.ui.registro.ResultadoRegistro
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginReglasTest {
    @get:Rule val entorno = Entorno()

    /**
     * Lazy, so TokenManager and ApiClient are built on first use inside a test, after the Entorno
     * rule has been applied, rather than when JUnit creates the instance. api shares these tokens,
     * so a saved token reaches its requests.
     */
    private val tokens by lazy { TokenManager(ApplicationProvider.getApplicationContext()) }
    private val api by lazy { ApiClient(tokens) }

    /** Deja correr el hilo principal hasta que el estado del login cumpla [hasta]. */
    private fun LoginViewModel.esperar(hasta: (LoginState) -> Boolean): LoginState {
        // Ten-second cap: each turn runs pending main-looper work and then sleeps 10 ms. On
        // timeout it still returns the current state, so the caller's assertEquals shows the state
        // that was reached instead of hanging.
        val fin = System.currentTimeMillis() + 10_000
        while (!hasta(loginState.value) && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return loginState.value
    }

    /**
     * A fresh ViewModel per call keeps the cases apart. The wait ends at the first state past Idle
     * and Loading, whether that is an error or a next step.
     */
    private fun primerPaso(email: String, clave: String) = LoginViewModel(api.authApiService, tokens).apply {
        login(email, clave)
        esperar { it !is LoginState.Idle && it !is LoginState.Loading }
    }

    @Test
    fun elPrimerPasoTraduceCadaRechazo() {
        val usuarios = entorno.backend.estado.usuarios
        usuarios.first { it.email == "compras@sanrafael.test" }.fallidos = 5
        // averia answers 500 to any request whose body contains farmacia and null, meaning no
        // override, to the rest, so only the fourth login takes the server-error path.
        entorno.backend.averia = { p -> 500.takeIf { "farmacia" in p.texto } }
        mapOf(
            "inactivo@medisupply.test" to "Inactivo2024" to R.string.error_disabled,
            "compras@sanrafael.test" to "Hospital2024" to R.string.error_locked,
            "admin@medisupply.test" to "Admin2024" to R.string.error_wrong_role,
            "farmacia@laesperanza.test" to "Farmacia2024" to R.string.error_server,
        ).forEach { (credenciales, error) ->
            assertEquals(credenciales.first, LoginState.Error(error), primerPaso(credenciales.first, credenciales.second).loginState.value)
        }
        // El administrador tuvo sesión un momento: su token no queda guardado.
        assertNull(tokens.getToken())
    }

    @Test
    fun losPasosSiguientesRechazadosSeReintentanOVuelvenAlInicio() {
        // Sending the temporary password again as the new one must be refused, leaving the user on
        // the change step with an error and no spinner.
        val marta = primerPaso("marta@sanrafael.test", "Temporal1")
        marta.enviarClaveNueva("Temporal1")
        assertEquals(LoginState.PideClaveNueva(R.string.error_clave_rechazada),
            marta.esperar { it is LoginState.PideClaveNueva && !it.cargando })
        val andres = primerPaso("andres@clinicadelnorte.test", "Norte2024")
        // Emptying the backend's challenges makes the otherwise valid code arrive for a challenge
        // that no longer exists.
        entorno.estado { desafios.clear() }
        andres.enviarCodigo(entorno.backend.codigo("andres@clinicadelnorte.test"))
        assertEquals(LoginState.Error(R.string.error_challenge_expired), andres.esperar { it is LoginState.Error })
    }

    @Test
    fun sinServidorElLoginYElRegistroDicenQueFallaLaRed() {
        // Set before the ApiClient below is built, so that client targets a loopback port where
        // the test expects no server. Login and registration must both map the failed connection
        // to error_network.
        System.setProperty("medisupply.api.url", "http://127.0.0.1:1/")
        val sinRed = ApiClient(tokens)
        val vm = LoginViewModel(sinRed.authApiService, tokens).apply { login("vendedor@medisupply.test", "Ventas2024") }
        assertEquals(LoginState.Error(R.string.error_network), vm.esperar { it is LoginState.Error })
        assertEquals(ResultadoRegistro.Error(R.string.error_network),
            runBlocking { RegistroCliente(sinRed.clientesApiService).registrar(FormularioRegistro()) })
    }

    @Test
    fun elRegistroTraduceElMotivoDelServidor() = runBlocking {
        val registro = RegistroCliente(api.clientesApiService)
        val bueno = FormularioRegistro("Droguería Sur", "CO", "901777888-2", "farmacia", "Luis Mora", "luis@sur.test", "Sur12345", "Sur12345")
        mapOf(
            bueno.copy(identificacion = "12-ab") to R.string.registro_identificacion_invalida,
            bueno.copy(identificacion = "900.123.456-1") to R.string.registro_institucion_registrada,
            bueno.copy(paisCodigo = "AR") to R.string.registro_datos_invalidos,
            bueno.copy(email = "averia@sur.test") to R.string.error_server,
        ).forEach { (formulario, error) ->
            entorno.backend.averia = { p -> 500.takeIf { "averia@" in p.texto } }
            // The hook is set again on each pass but only fires for the copy whose body contains
            // averia@. formulario.toString() names the failing case in the message.
            assertEquals(formulario.toString(), ResultadoRegistro.Error(error), registro.registrar(formulario))
        }
        assertEquals(ResultadoRegistro.Registrado("luis@sur.test"), registro.registrar(bueno))
    }

    @Test
    fun lasCabecerasLlevanIdiomaYTokenYUn401ConTokenCierraLaSesion() = runBlocking {
        val avisos = AtomicInteger()
        // Unconfined starts the collector at launch, so it is subscribed before the first request
        // and cannot miss the single session-ended signal.
        CoroutineScope(Dispatchers.Unconfined).launch { api.sesionTerminada.collect { avisos.incrementAndGet() } }
        api.currentLanguage = "pt"
        runCatching { api.authApiService.getMenu() }
        tokens.saveToken("vencido")
        runCatching { api.authApiService.getMenu() }
        // Destructuring takes the first two recorded requests: the call made before any token
        // existed and the call carrying the saved one.
        val (sinToken, conToken) = entorno.backend.peticiones
        assertEquals(listOf("pt", null, "Bearer vencido"),
            listOf(sinToken.cabeceras["Accept-Language"], sinToken.cabeceras["Authorization"], conToken.cabeceras["Authorization"]))
        assertEquals(agenteDeLaApp(), conToken.cabeceras["User-Agent"])
        // After the request with the stale token, the token is cleared and exactly one
        // session-ended notice has been counted.
        assertNull(tokens.getToken())
        assertEquals(1, avisos.get())
        // El agente junta fabricante y modelo sin repetirlo y quita lo que rompería la cabecera.
        assertEquals("MediSupply/1.0 (Android 15; Acme X1)", agenteDeLaApp("1.0", "15", "Acme", "X1"))
        // A maker repeated at the start of the model, ignoring case, is not added twice, so the
        // output keeps the model as given.
        assertEquals("MediSupply/1.0 (Android 15; acme X1)", agenteDeLaApp("1.0", "15", "Acme", "acme X1"))
        // The maker Ñandú (x); loses Ñ, ú, both parentheses and the semicolon, leaving and x.
        assertEquals("MediSupply/2 (Android 15; and x Z1)", agenteDeLaApp("2", "15", "Ñandú (x);", "Z1"))
    }
}
