/*
 * One row of an order list, shared by the client's and the seller's order tabs. It shows the order
 * number with its total, the client (seller side only), the status and, when known, the estimated
 * delivery date. Like DetallePedidoScreen, the client side shows the stage instead of the status
 * when the order has one. A tap hands the row to onClick.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.PedidoDto
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos

/** Fila de un pedido en las listas del cliente y del vendedor. */
@Composable
fun FilaPedido(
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
