/*
 * Builds the new-order screen in Compose. It reads every piece of state from NuevoPedidoViewModel
 * flows and sends user actions back to it as method references. The client-list state decides the
 * body: loading and error states show centered content, while a loaded list shows the client
 * selector and, once a client is chosen, the catalog with per-product quantities taken from the
 * current lines. The order bar in the bottom slot appears only after a client is chosen, and a
 * created order hands its id to onCreado.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto
import com.weltaza.medisupply.mobile.ui.productos.Centrado
import com.weltaza.medisupply.mobile.ui.productos.ListaCatalogo
import com.weltaza.medisupply.mobile.ui.seller.EstadoCartera

/**
 * Armar un pedido nuevo: el seller elige el cliente (fijo si el pedido nace
 * de una visita) y arma las líneas con el mismo catálogo y buscador de
 * Productos. El botón de enviar vive en el borde inferior.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NuevoPedidoScreen(
    viewModel: NuevoPedidoViewModel,
    onProducto: (Int) -> Unit,
    onCreado: (Int) -> Unit,
    onVolver: () -> Unit,
) {
    // Each collectAsState subscribes while the screen is composed, so a new value from any flow
    // recomposes the parts that read it.
    val clientes by viewModel.clientes.collectAsState()
    val clienteId by viewModel.clienteId.collectAsState()
    val catalogo by viewModel.estadoCatalogo.collectAsState()
    val texto by viewModel.texto.collectAsState()
    val lineas by viewModel.lineas.collectAsState()
    val enviando by viewModel.enviando.collectAsState()
    val aviso by viewModel.aviso.collectAsState()
    val creado by viewModel.creado.collectAsState()

    // Keyed on creado, so onCreado runs once per distinct created value rather than on every
    // recomposition, and nothing happens while it is null. Example: a change from null to an order
    // with id 7 calls onCreado(7) one time.
    LaunchedEffect(creado) { creado?.let { onCreado(it.id) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.accion_volver))
                    }
                },
            )
        },
        bottomBar = {
            if (clienteId != null) {
                // Shown only with a chosen client, so lines are never sent or removed without one.
                // The bar receives the same lineas that feed the catalog quantities.
                BarraDelPedido(
                    lineas = lineas,
                    ocupado = enviando,
                    aviso = aviso,
                    onOrdenar = viewModel::ordenar,
                    onQuitar = viewModel::quitar,
                    onProducto = onProducto,
                )
            }
        },
    ) { padding ->
        when (val e = clientes) {
            is EstadoCartera.Cargando -> Centrado {}

            is EstadoCartera.Error -> Centrado {
                // Error carries a string resource id, which is resolved here so the message
                // follows the device language.
                Text(
                    stringResource(e.mensajeResId),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            is EstadoCartera.Lista -> Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // A non-null visitaId means the order comes from a visit. That locks the selector
                // and shows the visit notice below it.
                val fijo = viewModel.visitaId != null
                SelectorDeCliente(
                    clientes = e.clientes,
                    elegido = clienteId,
                    fijo = fijo,
                    onElegir = viewModel::elegirCliente,
                )
                if (fijo) {
                    Text(
                        stringResource(R.string.pedido_durante_visita),
                        Modifier
                            .padding(horizontal = 16.dp)
                            .testTag("pedido_visita"),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Until a client is chosen the catalog is not rendered, so searching and
                // quantities only ever apply to a known client.
                if (clienteId == null) {
                    Centrado {}
                } else {
                    // remember keyed on lineas rebuilds the lookup only when the line list
                    // changes. A product with no line reports 0, and if two lines share a
                    // productoId the first one wins. Example: lines [(product 3, quantity 2)] give
                    // cantidadDe(3) = 2 and cantidadDe(5) = 0.
                    val cantidadDe = remember(lineas) { { id: Int -> lineas.firstOrNull { it.productoId == id }?.cantidad ?: 0 } }
                    // weight(1f) lets the catalog take the column space left under the selector.
                    ListaCatalogo(
                        estado = catalogo,
                        texto = texto,
                        onBuscar = viewModel::buscar,
                        onReintentar = viewModel::reintentar,
                        onProducto = onProducto,
                        modifier = Modifier.weight(1f),
                        enPedido = cantidadDe,
                    )
                }
            }
        }
    }
}

/** Selector de cliente a ancho completo; durante una visita queda fijo. */
@Composable
private fun SelectorDeCliente(
    clientes: List<ClienteAsignadoDto>,
    elegido: Int?,
    fijo: Boolean,
    onElegir: (Int) -> Unit,
) {
    // Menu open state is local, so it resets to closed whenever the selector leaves composition.
    var abierto by remember { mutableStateOf(false) }
    val etiqueta = stringResource(R.string.pedido_cliente)
    Box(
        Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 0.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Shows the chosen client's name; with no choice, or an id missing from the list, the
        // field stays empty. readOnly plus a no-op onValueChange means the text only changes
        // through the menu.
        OutlinedTextField(
            value = clientes.firstOrNull { it.id == elegido }?.nombre.orEmpty(),
            onValueChange = {},
            modifier = Modifier
                .fillMaxWidth()
                .testTag("pedido_cliente"),
            enabled = !fijo,
            readOnly = true,
            label = { Text(etiqueta) },
            trailingIcon = {
                if (!fijo) {
                    // This is the only way to open the menu. When the selector is fixed, the icon
                    // is absent and the field is disabled, so the client cannot change.
                    IconButton(
                        onClick = { abierto = true },
                        Modifier.testTag("pedido_cliente_abrir"),
                    ) { Icon(Icons.Filled.ArrowDropDown, etiqueta) }
                }
            },
        )
        // Anchored inside the Box, so the menu opens from the selector's top-start corner. Tapping
        // outside closes it without a choice.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            // Choosing reports the id first, then closes the menu; an empty client list gives an
            // empty menu.
            clientes.forEach { c ->
                DropdownMenuItem(
                    text = { Text(c.nombre) },
                    onClick = { onElegir(c.id); abierto = false },
                )
            }
        }
    }
}
