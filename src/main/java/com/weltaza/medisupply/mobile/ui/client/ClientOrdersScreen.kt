/*
 * Shows the client's orders from PedidosViewModel's state flow: a spinner, an error with retry, an
 * empty message or the list. Loading starts when the screen enters composition, since the view
 * model loads nothing by itself, and the retry button calls that same cargar. A row opens the
 * order through alVerCliente with its id, and the header button starts a new order.
 */
package com.weltaza.medisupply.mobile.ui.client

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

/** Pestaña "Órdenes" del rol Cliente, su inicio: sus pedidos y el acceso a una orden nueva. */
@Composable
fun ClientOrdersScreen(
    viewModel: PedidosViewModel,
    alIrAjustes: () -> Unit,
    alIrNuevaOrden: () -> Unit,
    alVerCliente: (Int) -> Unit,
    alVisitas: () -> Unit,
    alEntregas: () -> Unit,
) {
    val estado by viewModel.estado.collectAsState()
    LaunchedEffect(Unit) { viewModel.cargar() }

    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = alIrAjustes) },
        bottomBar = {
            ClientBottomNavigationBar(
                seleccionada = PestanaCliente.Ordenes,
                onVisitas = alVisitas,
                onEntregas = alEntregas,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.nav_orders),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )
                Button(onClick = alIrNuevaOrden, modifier = Modifier.testTag("nueva_orden")) {
                    Text(stringResource(R.string.nueva_orden_titulo))
                }
            }
            when (val e = estado) {
                is EstadoPedidos.Cargando -> Centrado { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
                is EstadoPedidos.Error -> Centrado {
                    Text(text = stringResource(e.mensajeResId), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    Button(onClick = viewModel::cargar) { Text(stringResource(R.string.catalogo_reintentar)) }
                }
                is EstadoPedidos.Lista -> if (e.pedidos.isEmpty()) {
                    Centrado { Text(stringResource(R.string.pedidos_sin_pedidos)) }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(e.pedidos, key = { it.id }) { pedido ->
                            FilaPedido(pedido = pedido, delCliente = true) { alVerCliente(pedido.id) }
                        }
                    }
                }
            }
        }
    }
}
