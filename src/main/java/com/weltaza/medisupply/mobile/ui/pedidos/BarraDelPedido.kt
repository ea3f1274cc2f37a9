/*
 * Draws the bottom bar over the catalog: an Ordenar button whose badge counts the cart lines, a
 * toggle that opens a scrollable list of the lines, and an optional error notice. Each line in the
 * list shows its subtotal, a stock warning and a remove button, and the list ends with the cart
 * total. The only state kept here is whether the list is open. The lines, the busy flag and the
 * notice come from the caller, and every user action goes back out through the callbacks. Subtotal
 * and total are computed by PedidosVendedor and formatted by CatalogoProductos.precio, with a dash
 * shown when formatting yields null.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos

/**
 * Barra inferior del catálogo con el acceso al carrito.
 *
 * El botón "Ordenar" muestra la cantidad de ítems del carrito, y un icono flecha junto a él
 * abre/cierra la vista del pedido; cada línea lleva su botón de quitar.
 *
 * @param lineas las líneas del carrito. Cada línea trae su producto, cantidad, moneda y el stock
 *   disponible.
 * @param ocupado si hay un pedido en curso (deshabilita Ordenar).
 * @param aviso el aviso a mostrar, o `null`.
 * @param onOrdenar se llama al pulsar Ordenar.
 * @param onQuitar quita una línea del carrito.
 * @param onProducto abre el detalle de un producto del carrito.
 */
@Composable
fun BarraDelPedido(
    lineas: List<LineaCarrito>,
    ocupado: Boolean,
    aviso: Aviso?,
    onOrdenar: () -> Unit,
    onQuitar: (productoId: Int) -> Unit,
    onProducto: (productoId: Int) -> Unit,
) {
    // Kept with remember, so it survives recomposition but not a configuration change. It is not
    // reset when the cart empties, so the list opens again by itself once lines come back.
    var verPedido by remember { mutableStateOf(false) }

    Surface(tonalElevation = 3.dp, shadowElevation = 8.dp) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The isNotEmpty check also guards lineas.first() below, which would throw on an empty
            // list.
            if (verPedido && lineas.isNotEmpty()) {
                // Vista del pedido: alto acotado y desplazable.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 240.dp)
                        .verticalScroll(rememberScrollState())
                        .testTag("pedido_lineas"),
                ) {
                    // Tapping a row opens the product through onProducto. The remove button inside
                    // the row handles its own tap and calls onQuitar instead.
                    lineas.forEach { linea ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onProducto(linea.productoId) }
                                .padding(vertical = 4.dp)
                                .testTag("linea_${linea.productoId}"),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the text all the width the remove button doesn't
                            // use, so long names wrap rather than push the button out of the row.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(linea.nombre, style = MaterialTheme.typography.bodyLarge)
                                // The line subtotal is formatted in the line's own currency. If
                                // CatalogoProductos.precio returns null, a dash is shown instead
                                // of a price.
                                val precio = CatalogoProductos.precio(
                                    PedidosVendedor.subtotal(linea),
                                    linea.monedaCodigo,
                                ) ?: "—"
                                Text(
                                    stringResource(R.string.pedido_linea, linea.cantidad, precio),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The warning appears only when the requested quantity exceeds
                                // stock. With cantidad 5 and disponible 3 the message reports 3,
                                // while cantidad 3 with disponible 3 shows nothing.
                                if (linea.cantidad > linea.disponible) {
                                    Text(
                                        stringResource(R.string.pedido_solo_hay, linea.disponible),
                                        modifier = Modifier.testTag("solo_hay_${linea.productoId}"),
                                        color = MaterialTheme.colorScheme.error,
                                    )
                                }
                            }
                            IconButton(
                                onClick = { onQuitar(linea.productoId) },
                                modifier = Modifier.testTag("quitar_${linea.productoId}"),
                            ) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                        HorizontalDivider()
                    }
                    // The total is formatted with the first line's currency code, whatever
                    // currency the other lines carry.
                    val total = CatalogoProductos.precio(
                        PedidosVendedor.total(lineas),
                        lineas.first().monedaCodigo,
                    ) ?: "—"
                    Text(
                        stringResource(R.string.pedido_total, total),
                        modifier = Modifier.padding(top = 8.dp)
                            .testTag("pedido_total_carrito"),
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            // The notice's args are spread as format arguments for its string resource. It shows
            // whether or not the list is open.
            if (aviso != null) {
                Text(
                    stringResource(aviso.resId, *aviso.args.toTypedArray()),
                    modifier = Modifier.testTag("pedido_error"),
                    color = MaterialTheme.colorScheme.error,
                )
            }

            // Ordenar is enabled only when no order is in progress and the cart has at least one
            // line, so onOrdenar is never called with an empty cart.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // El botón principal muestra la cantidad de ítems del carrito.
                Button(
                    onClick = onOrdenar,
                    modifier = Modifier.testTag("ordenar"),
                    enabled = !ocupado && lineas.isNotEmpty(),
                ) {
                    BadgedBox(
                        badge = {
                            if (lineas.isNotEmpty()) {
                                // The badge counts lines, not units. Two lines with quantities 3
                                // and 4 show 2. No badge is drawn on an empty cart.
                                Badge { Text(lineas.size.toString()) }
                            }
                        },
                    ) {
                        Icon(Icons.Default.ShoppingCart, contentDescription = null)
                    }
                }
                // The toggle flips verPedido. It is disabled on an empty cart, so it cannot be
                // closed then, and it comes back in whatever state it was left.
                FilledTonalIconButton(
                    onClick = { verPedido = !verPedido },
                    modifier = Modifier.testTag("ver_pedido"),
                    enabled = lineas.isNotEmpty(),
                ) {
                    // A down arrow shows while the list is open, meaning collapse, and an up arrow
                    // while it is closed.
                    Icon(
                        if (verPedido) Icons.Default.KeyboardArrowDown else Icons.Default.KeyboardArrowUp,
                        contentDescription = stringResource(R.string.pedido_ver),
                    )
                }
            }
        }
    }
}
