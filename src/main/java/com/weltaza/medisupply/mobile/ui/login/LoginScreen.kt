/*
 * The login route's screen. It shows what the view model's loginState says: the email and
 * password form for Idle, Loading and Error, the second-factor step for PideCodigo, the new
 * password step for PideClaveNueva, and on Success it hands the destination route to
 * onLoginExitoso once. Below the form sit the link to registration, the language choice and the
 * dark-mode switch.
 */
package com.weltaza.medisupply.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.InterruptorModoOscuro
import com.weltaza.medisupply.mobile.ui.components.SelectorDeIdioma

/**
 * LoginScreen keeps no preferences of its own: the language and dark-mode values arrive as
 * parameters and each change goes out through onIdiomaSelected and onDarkModeChange, so the caller
 * must store the choice and pass the new value back for the controls to move.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onIdiomaSelected: (String) -> Unit,
    onRegistro: () -> Unit,
    isDarkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onLoginExitoso: (String) -> Unit,
) {
    // Each new loginState value recomposes the screen, and the when below chooses which step to
    // draw from it.
    val estado by viewModel.loginState.collectAsState()
    // Lo tecleado vive fuera del `when`, así que sigue ahí al volver del segundo factor.
    var email by rememberSaveable { mutableStateOf("") }
    // Both fields are kept through activity recreation such as rotation, because rememberSaveable
    // writes them into the saved instance state.
    var clave by rememberSaveable { mutableStateOf("") }

    // Binding the value to actual gives a local that Kotlin can smart-cast; the delegated estado
    // cannot be smart-cast, so actual.route and actual.messageResId would not compile on it.
    when (val actual = estado) {
        is LoginState.PideCodigo ->
            SegundoFactorScreen(actual, viewModel::enviarCodigo, viewModel::volverALaClave)
        is LoginState.PideClaveNueva ->
            ClaveNuevaScreen(actual, viewModel::enviarClaveNueva, viewModel::volverALaClave)
        else -> {
            // Keyed on the state, so one Success navigates once however often the screen
            // recomposes.
            if (actual is LoginState.Success) {
                LaunchedEffect(actual) { onLoginExitoso(actual.route) }
            }
            // Success counts as loading so the button stays disabled with its spinner until the
            // caller has navigated away, and a second login call cannot start; Idle and Error give
            // false, so after an error the user can submit again.
            val cargando = actual is LoginState.Loading || actual is LoginState.Success
            // MainActivity provides the Configuration of the chosen language.
            val idioma = LocalConfiguration.current.locales[0].language
            // The column scrolls so the error text, links and preference controls stay reachable
            // on short screens or with the keyboard open.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.app_name),
                    style = MaterialTheme.typography.headlineLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = stringResource(R.string.login_titulo),
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("email"),
                    label = { Text(stringResource(R.string.login_email)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                // The mask only changes how the text is drawn; clave itself holds the typed
                // characters.
                OutlinedTextField(
                    value = clave,
                    onValueChange = { clave = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("password"),
                    label = { Text(stringResource(R.string.login_clave)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
                // The error sits between the fields and the button, and the typed email and
                // password stay in place so the user can correct them and retry.
                if (actual is LoginState.Error) {
                    Text(
                        text = stringResource(actual.messageResId),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("login_error"),
                    )
                }
                // The email is trimmed but the password is sent as typed. The enabled check uses
                // isNotBlank, so an email of only spaces keeps the button off, while an email with
                // a trailing space enables it and is sent without that space.
                Button(
                    onClick = { viewModel.login(email.trim(), clave) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("login"),
                    enabled = email.isNotBlank() && clave.isNotBlank() && !cargando,
                ) {
                    if (cargando) {
                        CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                    } else {
                        Text(stringResource(R.string.login_boton))
                    }
                }
                TextButton(onClick = onRegistro) {
                    Text(stringResource(R.string.login_ir_a_registro))
                }
                // The language code comes from the current configuration rather than from stored
                // preferences, so the selector shows the language the screen is actually drawn in.
                SelectorDeIdioma(idioma, onIdiomaSelected)
                // The switch shows isDarkMode as given; a tap only reports the new value.
                InterruptorModoOscuro(isDarkMode, onDarkModeChange)
            }
        }
    }
}
