/*
 * Renders the second-factor login step in Compose from a LoginState.PideCodigo and reports the
 * user's actions through two callbacks. When the state carries a RegistroAutenticador, the screen
 * first offers its otpauth link and its key for linking an authenticator. In every case it then
 * shows a six-digit code field, any error from the state, and a submit button or a spinner. The
 * typed code and the flag for a failed link are local Compose state; everything else comes from
 * estado, so the caller drives the flow by passing new states.
 */
package com.weltaza.medisupply.mobile.ui.login

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltaza.medisupply.mobile.R

/**
 * Segundo factor puro. El [estado] dice qué pedir y con qué:
 *
 * - [LoginState.PideCodigo] con [RegistroAutenticador]: PRIMER USO —
 *   no hay autenticador vinculado. Se muestra el registro: enlace `otpauth://` para
 *   abrir la app autenticadora, la clave en texto para emparejado
 *   manual, y debajo el *campo* para el primer código.
 * - [LoginState.PideCodigo] sin registro: ya hay autenticador
 *   vinculado — sólo se pide el código.
 *
 * Un error de [LoginState] (código rechazado) se pinta debajo del campo.
 */
@Composable
fun SegundoFactorScreen(
    estado: LoginState.PideCodigo,
    onCodigoEnviado: (String) -> Unit,
    onVolverALaClave: () -> Unit
) {
    // A null registro means an authenticator is already linked, and this one value picks between
    // the setup view and the plain code prompt everywhere below.
    val registro = estado.registro
    // Se recuerda por [registro] (key): un registro nuevo vacía el código tecleado.
    var codigo by remember(registro) { mutableStateOf("") }
    // Set only when opening the otpauth link finds no activity to handle it. It has no key, so
    // once true it stays true while this screen remains in composition.
    var sinApp by remember { mutableStateOf(false) }
    // Needed to launch the otpauth link with startActivity from the button's click handler.
    val contexto = LocalContext.current

    // Fills the screen and centres the card, keeping 24 dp of side margin.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center
    ) {
        // A fixed light grey border outlines the card on top of its 4 dp elevation.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            border = BorderStroke(1.dp, Color(0xFFE0E0E0))
        ) {
            // The 12 dp spacing is applied between every child, so the extra spacer further down
            // adds to it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The title uses the setup string on first use and the plain code string
                // otherwise.
                Text(
                    text = stringResource(
                        if (registro != null) R.string.code_setup_title else R.string.code_title
                    ),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 28.sp
                )

                // Only on first use are the link button, the key and the setup help shown.
                if (registro != null) {
                    // PRIMER USO: vincular el autenticador antes del primer código.
                    Text(
                        text = stringResource(R.string.code_setup_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                    // Hands the otpauth URI to whatever app handles ACTION_VIEW for it.
                    OutlinedButton(
                        onClick = {
                            try {
                                // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the
                                // context is not an Activity.
                                contexto.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(registro.otpauth))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                            } catch (_: ActivityNotFoundException) {
                                // Instead of failing, a missing handler flips sinApp, which shows
                                // the message below the button on the next recomposition.
                                sinApp = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            stringResource(R.string.code_setup_open),
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    // Fallback: el enlace no encontró app que lo abra.
                    if (sinApp) {
                        // Shown in red until the screen leaves composition, even if a later tap
                        // succeeds.
                        Text(
                            text = stringResource(R.string.error_no_authenticator),
                            color = Color.Red,
                            fontSize = 14.sp
                        )
                    }
                    // Clave en texto para emparejado manual.
                    Text(
                        text = stringResource(R.string.code_setup_key),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                    // Makes the key selectable, so the user can copy it into an authenticator by
                    // hand.
                    SelectionContainer {
                        // The key is monospaced so similar characters are easier to tell apart,
                        // and the "secreto" tag lets UI tests find it.
                        Text(
                            text = registro.secreto,
                            modifier = Modifier.testTag("secreto"),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                } else {
                    // An authenticator is already linked, so only a short hint appears above the
                    // field.
                    Text(
                        text = stringResource(R.string.code_help),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                }
                // Every change keeps only digits and at most six of them. For example, pasting "12
                // 34-567" filters to "1234567" and is cut to "123456". The "codigo" tag is for UI
                // tests.
                OutlinedTextField(
                    value = codigo,
                    onValueChange = { codigo = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("codigo"),
                    label = { Text(stringResource(R.string.code_hint)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                // Any error carried by the state is shown as a string resource below the field, in
                // both the setup and plain views.
                if (estado.errorResId != null) {
                    Text(
                        text = stringResource(estado.errorResId),
                        color = Color.Red,
                        fontSize = 14.sp
                    )
                }
                // Adds 4 dp to the column's 12 dp spacing before the action area.
                Spacer(modifier = Modifier.height(4.dp))
                // While the state reports loading, the spinner takes the submit button's place, so
                // a second submit cannot start. The back button stays available.
                if (estado.cargando) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.primary
                    )
                } else {
                    // Enabled only at exactly six digits. Because the field never holds more than
                    // six, this means the code is complete. The filtered digit string is passed as
                    // is to onCodigoEnviado.
                    Button(
                        onClick = { onCodigoEnviado(codigo) },
                        modifier = Modifier
                            .align(Alignment.CenterHorizontally)
                            .height(48.dp),
                        enabled = codigo.length == 6,
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        Text(stringResource(R.string.code_submit))
                    }
                }
                // Goes back to the password step through the caller's callback, whatever the
                // loading state.
                TextButton(
                    onClick = onVolverALaClave,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text(
                        stringResource(R.string.code_back),
                        color = MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }
}

/**
 * Shows the first-use view without a running app.
 */
@Preview
@Composable
fun SegundoFactorRegistroPreview() {
    // Only a registro is passed, so the state's other constructor parameters keep their defaults:
    // no error and no spinner in this preview.
    val estado = LoginState.PideCodigo(
        RegistroAutenticador(
            secreto = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ",
            otpauth = "otpauth://totp/MediSupply%3Aventas3%40medisupply.example" +
                "?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=MediSupply"
        )
    )
    // No-op callbacks, because the preview only draws the screen.
    SegundoFactorScreen(estado, onCodigoEnviado = {}, onVolverALaClave = {})
}
