/*
 * Shows the form for choosing a new password when the login state asks for one, with a password
 * field, a confirmation field, an optional error from the state, a submit button and a way back.
 * Both typed values live only in this composable's remembered state. Local checks decide which
 * field errors show and whether submitting is allowed. The caller owns `estado`, and its
 * `cargando` and `errorResId` drive the spinner and the message.
 */
package com.weltaza.medisupply.mobile.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.validacion.Validacion

@Composable
fun ClaveNuevaScreen(
    estado: LoginState.PideClaveNueva,
    onClaveNueva: (String) -> Unit,
    onVolverALaClave: () -> Unit,
) {
    // Uses `remember` rather than `rememberSaveable`, so the typed values survive recomposition
    // but are lost when the composable leaves the composition or the activity is recreated.
    var clave by remember { mutableStateOf("") }
    var confirmacion by remember { mutableStateOf("") }
    // Errors are only shown once the user has typed something in the field.
    val debil = clave.isNotEmpty() && !Validacion.claveValida(clave)
    // Only the confirmation's emptiness is checked, so typing "a" there while the password is
    // still empty already shows the mismatch error.
    val distintas = confirmacion.isNotEmpty() && clave != confirmacion
    // Unlike `debil`, this is not gated on emptiness. With password "Abc1" and confirmation
    // "Abc1", the button is enabled only if `Validacion.claveValida("Abc1")` returns true.
    val lista = Validacion.claveValida(clave) && clave == confirmacion

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.clave_nueva_titulo),
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.clave_nueva_ayuda),
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = clave,
            onValueChange = { clave = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("clave_nueva"),
            label = { Text(stringResource(R.string.clave_nueva_campo)) },
            isError = debil,
            supportingText = {
                if (debil) Text(stringResource(R.string.error_clave_debil))
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        OutlinedTextField(
            value = confirmacion,
            onValueChange = { confirmacion = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("clave_confirmacion"),
            label = { Text(stringResource(R.string.clave_confirmacion_campo)) },
            isError = distintas,
            supportingText = {
                if (distintas) Text(stringResource(R.string.error_claves_distintas))
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        // Shows an error carried by the state, apart from the two local field checks. It appears
        // whenever `errorResId` is non-null.
        estado.errorResId?.let { err ->
            Text(
                text = stringResource(err),
                color = MaterialTheme.colorScheme.error,
            )
        }
        // Only the password is passed on, because `lista` already requires the confirmation to
        // equal it.
        Button(
            onClick = { onClaveNueva(clave) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("cambiar_clave"),
            enabled = lista && !estado.cargando,
        ) {
            if (estado.cargando) {
                // The spinner replaces the button label, so the button keeps its place in the
                // layout.
                CircularProgressIndicator(modifier = Modifier.padding(2.dp))
            } else {
                Text(stringResource(R.string.clave_nueva_boton))
            }
        }
        // Goes back without submitting. Nothing typed here is passed to `onVolverALaClave`.
        TextButton(onClick = onVolverALaClave) {
            Text(stringResource(R.string.volver_a_la_clave))
        }
    }
}
