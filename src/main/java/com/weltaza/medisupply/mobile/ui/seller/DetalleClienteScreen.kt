/*
 * Shows a client's profile and visit history by rendering whichever EstadoCliente the view model
 * currently exposes: a spinner while loading, an error message with an optional retry, or the
 * loaded data. The view model owns all state, and the screen only reads estado and sends back two
 * actions: reintentar from the retry button and onVolver from the back arrow. In the loaded case
 * one LazyColumn holds a header with the client's fields, followed by one row per visit, and Dato
 * renders each label and value pair in that header.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/** Perfil completo del cliente con su historial de visitas. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetalleClienteScreen(
    viewModel: DetalleClienteViewModel,
    onVolver: () -> Unit,
) {
    // collectAsState reads the view model's StateFlow, so each new state recomposes the screen
    // into the matching branch below.
    val estado by viewModel.estado.collectAsState()

    // The title slot is left empty because the client's name is shown at the top of the list body
    // instead.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.volver))
                    }
                },
            )
        },
    ) { padding ->
        when (val e = estado) {
            is EstadoCliente.Cargando -> Centrado { CircularProgressIndicator() }
            is EstadoCliente.Error -> Centrado {
                // The message arrives as a string resource id, and the same id decides below
                // whether a retry is offered.
                Text(
                    stringResource(e.mensajeResId),
                    color = MaterialTheme.colorScheme.error,
                )
                // Sin reintento cuando el cliente no existe o no pertenece al vendedor
                if (e.mensajeResId != R.string.cliente_ajeno &&
                    e.mensajeResId != R.string.cliente_no_encontrado
                ) {
                    // Retry is handed to viewModel.reintentar, and the screen simply renders
                    // whatever state is emitted afterwards.
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = viewModel::reintentar) {
                        Text(stringResource(R.string.reintentar))
                    }
                }
            }
            is EstadoCliente.Listo -> {
                val cliente = e.cliente
                // The Scaffold padding is applied only in this branch, so the list starts below
                // the top bar, and the horizontal padding indents the header and the visits alike.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .padding(horizontal = 16.dp),
                ) {
                    // The header is a single lazy item, so it scrolls away with the visits rather
                    // than staying pinned.
                    item {
                        Text(
                            cliente.nombre,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .testTag("cliente_nombre"),
                            style = MaterialTheme.typography.headlineSmall,
                        )
                        Dato(R.string.cliente_tipo, cliente.tipo)
                        // A null optional field shows an em dash, so every label still has a value
                        // under it.
                        Dato(R.string.cliente_ciudad, cliente.ciudad ?: "—")
                        Dato(R.string.cliente_telefono, cliente.telefono ?: "—")
                        Dato(R.string.cliente_direccion, cliente.direccion ?: "—")
                        Text(
                            stringResource(R.string.cliente_visitas),
                            modifier = Modifier.padding(top = 24.dp, bottom = 8.dp),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                    // With no visits, this placeholder stands in for the rows; otherwise the items
                    // call below supplies them.
                    if (cliente.visitas.isEmpty()) {
                        item {
                            Text(stringResource(R.string.cliente_sin_visitas))
                        }
                    }
                    // Keys come from visit ids and must be unique within the list, because Compose
                    // rejects duplicate keys; they also keep each row tied to its visit when the
                    // list changes.
                    items(cliente.visitas, key = { it.id }) { visita ->
                        ListItem(
                            headlineContent = { Text("${visita.fecha} ${visita.horaInicio} - ${visita.horaFin}") },
                            supportingContent = {
                                Text(stringResource(AgendaVisitas.estadoResId(visita.estadoCodigo)))
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Stacks a label over its value with 12 dp above; etiqueta must be a string resource id because it
 * goes straight to stringResource.
 */
@Composable
private fun Dato(etiqueta: Int, valor: String) {
    Column(modifier = Modifier.padding(top = 12.dp)) {
        Text(
            stringResource(etiqueta),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(valor, style = MaterialTheme.typography.bodyLarge)
    }
}
