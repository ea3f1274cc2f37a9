/*
 * Walks a new client through the sign-up form from the login screen, with options loaded from the
 * test backend. The first submit uses an email the backend already holds and must show the
 * "already registered" error. The second submit, with a new email, must succeed. The backend must
 * then hold a client whose country and type are stored as codes, not as the labels that were
 * tapped.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistroTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Opens the dropdown named by the tag prefix and picks an option by its visible text; it waits
     * for the text because the options are not shown at once.
     */
    private fun elegir(tag: String, opcion: String) {
        compose.onNodeWithTag("${tag}_abrir").performClick()
        compose.esperarTexto(opcion)
        compose.onNodeWithText(opcion).performClick()
    }

    @Test
    fun registraUnClienteConLosCatalogosDelServidor() {
        compose.esperarTag("email")
        compose.onNodeWithText(compose.texto(R.string.login_ir_a_registro)).performClick()
        compose.esperarTag("registro_nombre")
        compose.onNodeWithTag("registro_nombre").performTextInput("Droguería Central")
        elegir("registro_pais", "México")
        compose.onNodeWithTag("registro_identificacion").performTextInput("DCE030303EF3")
        elegir("registro_tipo", "Farmacia")
        compose.onNodeWithTag("registro_responsable").performTextInput("Ana Pérez")
        compose.onNodeWithTag("registro_email").performTextInput("compras@sanrafael.test")
        compose.onNodeWithTag("registro_clave").performTextInput("Central2025")
        compose.onNodeWithTag("registro_confirmacion").performTextInput("Central2025")
        // This first submit must be rejected, since the backend already has this email.
        compose.onNodeWithTag("registrarse").performScrollTo().performClick()
        compose.esperarTag("registro_error")
        compose.onNodeWithTag("registro_error").assertTextEquals(compose.texto(R.string.registro_correo_registrado))
        // Replaces, rather than appends to, the email field's text before the second submit.
        compose.reescribir("registro_email", "ana@central.test")
        compose.onNodeWithTag("registrarse").performScrollTo().performClick()
        compose.esperarTag("registro_exitoso")
        compose.onNodeWithTag("registro_exitoso")
            .assertTextEquals(compose.activity.getString(R.string.registro_exitoso, "ana@central.test"))
        // The labels "México" and "Farmacia" must reach the backend as the codes "MX" and
        // "farmacia".
        assertTrue(entorno.backend.estado.clientes.any { it.nombre == "Droguería Central" && it.paisCodigo == "MX" && it.tipo == "farmacia" })
    }
}
