/*
 * Renders a client sign-up form in Compose, driven entirely by the state flow of
 * RegistroViewModel. Each keystroke or menu choice builds a full copy of the current form with one
 * field replaced and passes it to cambiar, so the screen keeps no form data of its own. Flags on
 * the form decide which error text each field shows. The submit button stays disabled until the
 * form reports it is valid and no send is running. Once the state carries a registered value, the
 * form gives way to a success message whose button goes back through onVolver.
 */
package com.weltaza.medisupply.mobile.ui.registro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.OpcionDto

/**
 * Takes onVolver for both the top bar's back arrow and the success view's button, so either path
 * leaves the screen the same way.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistroScreen(viewModel: RegistroViewModel, onVolver: () -> Unit) {
    // collectAsState recomposes the screen whenever the view model publishes a new state, so every
    // field below reads the latest values.
    val estado by viewModel.estado.collectAsState()
    val f = estado.formulario

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.registro_titulo)) },
                navigationIcon = { IconButton(onClick = onVolver) { Icon(Icons.Default.ArrowBack, null) } },
            )
        },
    ) { padding ->
        val registrado = estado.registrado
        // A non-null registrado takes priority over the form: the success view is shown and the
        // form is never composed.
        if (registrado != null) {
            Column(
                modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // registrado fills the placeholder of the success string resource.
                Text(
                    stringResource(R.string.registro_exitoso, registrado),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.testTag("registro_exitoso"),
                )
                Button(onClick = onVolver, modifier = Modifier.fillMaxWidth()) { Text("Continuar") }
            }
            // Returning from the Scaffold content lambda skips the form Column below; without it
            // both views would render together.
            return@Scaffold
        }
        // The column scrolls so the lower fields and the button stay reachable when the keyboard
        // or a short screen cuts the height.
        Column(
            modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The lambda gets the new text as it and sends a copy of the form with only nombre
            // changed; the other fields keep their values from the state read at this
            // recomposition.
            Campo(stringResource(R.string.registro_nombre), f.nombre, "registro_nombre") {
                viewModel.cambiar(f.copy(nombre = it))
            }
            // Country and client type go through Selector, which stores the chosen option's codigo
            // in the form, not its display name.
            Selector(stringResource(R.string.registro_pais), estado.paises, f.paisCodigo, "registro_pais") {
                viewModel.cambiar(f.copy(paisCodigo = it))
            }
            Campo(stringResource(R.string.registro_identificacion), f.identificacion, "registro_identificacion") {
                viewModel.cambiar(f.copy(identificacion = it))
            }
            Selector(stringResource(R.string.registro_tipo), estado.tipos, f.tipoClienteCodigo, "registro_tipo") {
                viewModel.cambiar(f.copy(tipoClienteCodigo = it))
            }
            Campo(stringResource(R.string.registro_responsable), f.responsable, "registro_responsable") {
                viewModel.cambiar(f.copy(responsable = it))
            }
            // error is non-null only when the form flags the email as invalid; Campo turns that
            // into both supporting text and the error outline.
            Campo(
                etiqueta = stringResource(R.string.registro_email),
                valor = f.email,
                tag = "registro_email",
                teclado = KeyboardType.Email,
                error = if (f.emailInvalido) stringResource(R.string.registro_email_invalido) else null,
            ) { viewModel.cambiar(f.copy(email = it)) }
            // clave = true masks the text and forces the password keyboard, overriding any teclado
            // value.
            Campo(
                etiqueta = stringResource(R.string.clave_nueva),
                valor = f.clave,
                tag = "registro_clave",
                clave = true,
                error = if (f.claveDebil) stringResource(R.string.error_clave_debil) else null,
            ) { viewModel.cambiar(f.copy(clave = it)) }
            Campo(
                etiqueta = stringResource(R.string.clave_confirmacion),
                valor = f.confirmacion,
                tag = "registro_confirmacion",
                clave = true,
                error = if (f.clavesDistintas) stringResource(R.string.error_claves_distintas) else null,
            ) { viewModel.cambiar(f.copy(confirmacion = it)) }
            // Shown only while the state holds a string resource id for an error.
            estado.errorResId?.let {
                Text(stringResource(it), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("registro_error"))
            }
            // Disabled while enviando is true, so a second tap cannot start another registration
            // during a send.
            Button(
                onClick = viewModel::registrar,
                enabled = f.valido && !estado.enviando,
                modifier = Modifier.fillMaxWidth().testTag("registrarse"),
            ) {
                // The spinner replaces the label inside the button for as long as the send runs.
                if (estado.enviando) {
                    CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                } else {
                    Text(stringResource(R.string.register_button))
                }
            }
        }
    }
}

@Composable
private fun Campo(
    etiqueta: String,
    valor: String,
    tag: String,
    teclado: KeyboardType = KeyboardType.Text,
    clave: Boolean = false,
    error: String? = null,
    onCambio: (String) -> Unit,
) {
    // supportingText takes a composable or null, so the error string is wrapped in a lambda only
    // when present; isError uses the same null check, so the outline and the message always agree.
    OutlinedTextField(
        value = valor,
        onValueChange = onCambio,
        label = { Text(etiqueta) },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        singleLine = true,
        visualTransformation = if (clave) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (clave) KeyboardType.Password else teclado),
        modifier = Modifier.fillMaxWidth().testTag(tag),
    )
}

// Campo de solo lectura con el nombre de la opción elegida; el botón del final abre el menú de opciones.
@Composable
private fun Selector(
    etiqueta: String,
    opciones: List<OpcionDto>,
    elegido: String,
    tag: String,
    onElegir: (String) -> Unit,
) {
    // The menu's open state is remembered per Selector and survives recomposition, but it is not
    // kept in the view model.
    var abierto by remember { mutableStateOf(false) }
    // Looks up the display name for the stored code; if no option matches, for example while the
    // list is still empty, the field shows an empty string.
    val nombre = opciones.firstOrNull { it.codigo == elegido }?.nombre.orEmpty()
    // The Box gives DropdownMenu an anchor beneath the text field.
    Box(modifier = Modifier.fillMaxWidth()) {
        // onValueChange does nothing and readOnly is set, so typing cannot change the value; only
        // menu choices can.
        OutlinedTextField(
            value = nombre,
            onValueChange = {},
            label = { Text(etiqueta) },
            readOnly = true,
            modifier = Modifier.fillMaxWidth().testTag(tag),
            trailingIcon = {
                IconButton(onClick = { abierto = true }, modifier = Modifier.testTag("${tag}_abrir")) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = etiqueta)
                }
            },
        )
        // Tapping outside or pressing back closes the menu without changing the selection.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Each item reports its codigo through onElegir and then closes the menu.
            opciones.forEach { o ->
                DropdownMenuItem(
                    text = { Text(o.nombre) },
                    onClick = {
                        onElegir(o.codigo)
                        abierto = false
                    },
                )
            }
        }
    }
}
