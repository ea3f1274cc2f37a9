/*
 * The two preference controls that the login and the settings screens share: the language choice
 * over IDIOMAS and the dark-mode switch. Both only report the user's choice; the caller stores it.
 */
package com.weltaza.medisupply.mobile.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R

/**
 * La etiqueta "Idioma" y un botón con el nombre del idioma [idioma]; el botón abre la lista de
 * [IDIOMAS] y al elegir uno se entrega su código a [onIdioma].
 */
@Composable
fun SelectorDeIdioma(idioma: String, onIdioma: (String) -> Unit) {
    var abierto by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.idioma), style = MaterialTheme.typography.bodyLarge)
        Box {
            TextButton(onClick = { abierto = true }, modifier = Modifier.testTag("idioma")) {
                Icon(Icons.Default.Language, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(nombreDelIdioma(idioma))
                Icon(Icons.Default.ArrowDropDown, contentDescription = null)
            }
            DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
                IDIOMAS.forEach { (nombre, codigo) ->
                    DropdownMenuItem(
                        text = { Text(nombre) },
                        onClick = {
                            abierto = false
                            onIdioma(codigo)
                        },
                    )
                }
            }
        }
    }
}

/** La fila "Modo oscuro" con su interruptor; toda la fila lo cambia. */
@Composable
fun InterruptorModoOscuro(activo: Boolean, onCambio: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = activo, role = Role.Switch, onValueChange = onCambio)
            .padding(vertical = 8.dp)
            .testTag("modo_oscuro"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(R.string.modo_oscuro), style = MaterialTheme.typography.bodyLarge)
        Switch(checked = activo, onCheckedChange = null)
    }
}
