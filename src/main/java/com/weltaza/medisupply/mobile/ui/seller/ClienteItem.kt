/*
 * One row of the seller's client list: the client's name over CarteraClientes.subtitulo. Tapping
 * the row reports the client's id.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto

/** Fila de la cartera: nombre del cliente con su ciudad y tipo. */
@Composable
fun ClienteItem(cliente: ClienteAsignadoDto, onCliente: (Int) -> Unit) {
    ListItem(
        headlineContent = { Text(cliente.nombre) },
        supportingContent = { Text(CarteraClientes.subtitulo(cliente)) },
        modifier = Modifier.clickable { onCliente(cliente.id) }.testTag("cliente_${cliente.id}"),
    )
}
