/*
 * Drives MainActivity's login screens end to end with Compose test actions, with the Entorno
 * backend behind them. Each test types credentials, checks enabled states and error texts, then
 * waits for the tag of the screen the user lands on. In the last test, the backend's stored user
 * is read afterward to confirm what the server kept.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * Order 0 makes Entorno the outer rule: it is applied before the activity launches and
     * released after it closes.
     */
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun entraAlInicioDeSuRolTrasUnaClaveErrada() {
        compose.esperarTag("email")
        compose.onNodeWithTag("email").performTextInput("vendedor@medisupply.test")
        // With only the email typed, the login button stays disabled.
        compose.onNodeWithTag("login").assertIsNotEnabled()
        compose.onNodeWithTag("password").performTextInput("Errada2024")
        compose.onNodeWithTag("login").performClick()
        compose.esperarTag("login_error")
        compose.onNodeWithTag("login_error").assertTextEquals(compose.texto(R.string.error_credentials))
        // Replacing the wrong password and retrying lands on the screen tagged nuevo_pedido.
        compose.reescribir("password", "Ventas2024")
        compose.onNodeWithTag("login").performClick()
        compose.esperarTag("nuevo_pedido")
    }

    @Test
    fun primerIngresoConSegundoFactor() {
        compose.iniciarSesion("laura@medisupply.test", "Segura2024")
        compose.esperarTag("secreto")
        compose.onNodeWithTag("secreto").assertTextEquals("JBFHX9CSUMMI2IFV")
        val bueno = entorno.backend.codigo("laura@medisupply.test")
        // Adding 500000 modulo 1000000 always gives a different six-digit code. For example,
        // 123456 becomes 623456 and 700000 becomes 200000, and padStart keeps leading zeros, as in
        // 000000 from 500000.
        val malo = ((bueno.toInt() + 500_000) % 1_000_000).toString().padStart(6, '0')
        compose.onNodeWithTag("codigo").performTextInput(malo)
        compose.onNodeWithText(compose.texto(R.string.code_submit)).performClick()
        compose.esperarTexto(compose.texto(R.string.error_code))
        // A rejected code keeps the screen that shows the secret.
        compose.onNodeWithTag("secreto").assertExists()
        compose.reescribir("codigo", bueno)
        compose.onNodeWithText(compose.texto(R.string.code_submit)).performClick()
        compose.esperarTag("nuevo_pedido")
    }

    @Test
    fun cambiaLaClaveForzadaYEntra() {
        compose.iniciarSesion("marta@sanrafael.test", "Temporal1")
        compose.esperarTag("clave_nueva")
        compose.onNodeWithTag("clave_nueva").performTextInput("corta1")
        // The weakness message appears as soon as the short password is typed, before any submit.
        compose.onNodeWithText(compose.texto(R.string.error_clave_debil)).assertExists()
        compose.onNodeWithTag("clave_confirmacion").performTextInput("corta1")
        compose.onNodeWithTag("cambiar_clave").assertIsNotEnabled()
        compose.reescribir("clave_nueva", "Renovada2025")
        compose.reescribir("clave_confirmacion", "Renovada2025")
        compose.onNodeWithTag("cambiar_clave").performClick()
        compose.esperarTag("nueva_orden")
        // The backend's user record must hold the new password once the screen tagged nueva_orden
        // appears.
        assertEquals("Renovada2025", entorno.backend.estado.usuarios.first { it.email == "marta@sanrafael.test" }.clave)
    }
}
