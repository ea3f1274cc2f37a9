/*
 * The body of the client's and the seller's order tabs: a header with the button that starts a new
 * order, then PedidosViewModel's state as a spinner, an error with retry, an empty message or the
 * list. Loading starts when the tab enters composition, since the view model loads nothing by
 * itself, and the retry calls that same cargar. Each row shows the order number with its total,
 * the client (seller side only), the status and, when known, the estimated delivery date. Like
 * DetallePedidoScreen, the client side shows the stage instead of the status when the order has
 * one.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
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
import com.weltaza.medisupply.mobile.data.models.PedidoDto
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/** Pedidos de una pestaña "Órdenes" (cliente o vendedor) bajo su cabecera con el botón de alta. */
@Composable
fun ListaDePedidos(
    viewModel: PedidosViewModel,
    delCliente: Boolean,
    textoNuevo: String,
    etiquetaNuevo: String,
    onNuevo: () -> Unit,
    onPedido: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val estado by viewModel.estado.collectAsState()
    LaunchedEffect(Unit) { viewModel.cargar() }
    Column(modifier = modifier.fillMaxSize()) {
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
            Button(onClick = onNuevo, modifier = Modifier.testTag(etiquetaNuevo)) { Text(textoNuevo) }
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
                        FilaPedido(pedido = pedido, delCliente = delCliente) { onPedido(pedido.id) }
                    }
                }
            }
        }
    }
}

/** Fila de un pedido en las listas del cliente y del vendedor. */
@Composable
private fun FilaPedido(
    pedido: PedidoDto,
    delCliente: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("pedido_${pedido.id}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.pedido_titulo, pedido.id),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.width(12.dp))
            Text(
                text = CatalogoProductos.precio(pedido.total, pedido.monedaCodigo) ?: "—",
                fontWeight = FontWeight.Bold,
            )
        }
        // The client sees only their own orders, so the name is left to the seller's list.
        if (!delCliente) {
            Text(text = pedido.cliente, style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            text = stringResource(R.string.pedido_estado, if (delCliente) pedido.etapa ?: pedido.estado else pedido.estado),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        pedido.fechaEntregaEstimada?.let {
            Text(
                text = stringResource(R.string.pedido_entrega, it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    HorizontalDivider()
}
