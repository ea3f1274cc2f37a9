/*
 * The seller's home, the Ordenes tab: the seller's orders from PedidosViewModel's state flow, as a
 * spinner, an error with retry, an empty message or the list. Loading starts when the screen
 * enters composition, and the retry button calls that same cargar. A row opens the order through
 * onPedido, the header button starts a new order, and the bottom bar leaves for the other tabs.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.weltaza.medisupply.mobile.ui.pedidos.EstadoPedidos
import com.weltaza.medisupply.mobile.ui.pedidos.FilaPedido
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosViewModel
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/** Pestaña **Órdenes** del hub del vendedor: sus pedidos ([onPedido]) y el alta de uno nuevo. */
@Composable
fun SellerOrdersScreen(
    viewModel: PedidosViewModel,
    onPedido: (Int) -> Unit,
    onNuevoPedido: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onVisitas: () -> Unit = {},
    onClientes: () -> Unit = {},
) {
    val estado by viewModel.estado.collectAsState()
    LaunchedEffect(Unit) { viewModel.cargar() }

    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = onNavigateToSettings) },
        bottomBar = {
            SellerBottomNavigationBar(
                actual = PestanaVendedor.Ordenes,
                onVisitas = onVisitas,
                onClientes = onClientes,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.nav_orders),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Button(onClick = onNuevoPedido, modifier = Modifier.testTag("nuevo_pedido")) {
                    Text(stringResource(R.string.pedido_crear_boton))
                }
            }
            when (val pedidos = estado) {
                is EstadoPedidos.Cargando -> Centrado { CircularProgressIndicator() }
                is EstadoPedidos.Error -> Centrado {
                    Text(text = stringResource(pedidos.mensajeResId), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = viewModel::cargar) { Text(stringResource(R.string.catalogo_reintentar)) }
                }
                is EstadoPedidos.Lista -> if (pedidos.pedidos.isEmpty()) {
                    Centrado { Text(stringResource(R.string.pedidos_sin_pedidos)) }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(pedidos.pedidos, key = { it.id }) { p ->
                            FilaPedido(pedido = p, delCliente = false) { onPedido(p.id) }
                        }
                    }
                }
            }
        }
    }
}
