/*
 * Renders the seller's client list screen from two view model flows, the loading state and the
 * search text. Each state has its own view: a spinner while loading, an error message with a retry
 * button, or a searchable client list. Filtering happens here on every recomposition through
 * CarteraClientes.filtrar, so the view model keeps the full list and the query separately. The top
 * bar, the bottom tab bar and taps on a client call the navigation callbacks passed in.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.MediSupplyTopAppBar
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/**
 * onVisitas defaults to a no-op, so callers can leave it out. onCliente is handed unchanged to
 * every ClienteItem, and PestanaVendedor.Clientes marks this tab as the current one in the bottom
 * bar.
 */
@Composable
fun ClientesScreen(
    viewModel: ClientesViewModel,
    onCliente: (Int) -> Unit,
    onOrdenes: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onVisitas: () -> Unit = {}
) {
    // Both flows are collected as Compose state, so a change to either one recomposes the screen.
    val estado by viewModel.estado.collectAsState()
    val texto by viewModel.texto.collectAsState()
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            MediSupplyTopAppBar(
                onNavigateToSettings = onNavigateToSettings
            )
        },
        bottomBar = {
            SellerBottomNavigationBar(
                PestanaVendedor.Clientes,
                onVisitas,
                onOrdenes
            )
        }
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.nav_clients),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp)
            )
            // Binding estado to a local val lets each branch smart-cast and read mensajeResId or
            // clientes, which a delegated property would not allow.
            when (val e = estado) {
                is EstadoCartera.Cargando -> Centrado { CircularProgressIndicator() }
                is EstadoCartera.Error -> Centrado {
                    Text(stringResource(e.mensajeResId), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Tapping the button calls viewModel.cargar through a method reference.
                    Button(onClick = viewModel::cargar) { Text(stringResource(R.string.reintentar)) }
                }
                is EstadoCartera.Lista -> {
                    // The search field appears only when the client list has entries. An empty
                    // list shows just an empty centred box.
                    if (e.clientes.isEmpty()) {
                        Centrado {}
                    } else {
                        OutlinedTextField(
                            value = texto,
                            onValueChange = viewModel::buscar,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .testTag("buscar_cliente"),
                            label = { Text(stringResource(R.string.nav_clients)) },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                            singleLine = true
                        )

                        // Typing a letter updates texto and triggers recomposition, so visibles is
                        // recomputed from the full list while estado stays the same.
                        val visibles = CarteraClientes.filtrar(e.clientes, texto)
                        // This check separates "no client matches the text" from "no clients at
                        // all". The search field above stays on screen so the user can edit the
                        // query.
                        if (visibles.isEmpty()) {
                            Centrado {}
                        } else {
                            LazyColumn(Modifier.fillMaxSize()) {
                                // Keying rows by id keeps each row's identity stable as filtering
                                // adds or removes rows. Ids must be unique within visibles,
                                // because LazyColumn rejects duplicate keys.
                                items(
                                    visibles,
                                    key = { it.id }
                                ) { cliente ->
                                    ClienteItem(
                                        cliente = cliente,
                                        onCliente = onCliente
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
