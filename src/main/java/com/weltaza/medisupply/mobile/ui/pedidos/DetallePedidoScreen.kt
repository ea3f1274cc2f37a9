/*
 * Shows one order's detail by observing the view model's estado flow and switching among loading,
 * error and ready views. DetallePedidoScreen builds the top bar title from the loaded order and
 * hands a Listo order to Pedido, which lays out totals, status, delivery date, visit marker and
 * line items. The delCliente flag passes from the screen into Pedido, where it picks the status
 * text and decides whether Seguimiento draws the stage timeline. The retry button calls
 * viewModel.cargar, and its result reaches the screen only through a new estado value.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.EtapaPedidoDto
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/**
 * Detalle de un pedido, del lado del vendedor o del lado del cliente.
 *
 *  - rol vendedor (`delCliente = false`): se muestra el estado del pedido.
 *  - rol cliente (`delCliente = true`): se muestra la etapa y el seguimiento por etapa.
 * El marcador de visita se omite en pedidos sin `visitaId`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetallePedidoScreen(
    viewModel: DetallePedidoViewModel,
    onVolver: () -> Unit,
    delCliente: Boolean = false,
) {
    // collectAsState turns the flow into Compose state, so each new EstadoPedido the view model
    // emits recomposes both the title lambda and the body below.
    val estado by viewModel.estado.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    // El id del pedido sale del DTO; mientras carga, un título genérico.
                    val pedido = (estado as? EstadoPedido.Listo)?.pedido
                    val titulo = pedido?.let { stringResource(R.string.pedido_titulo, it.id) }
                        ?: stringResource(R.string.nav_orders)
                    Text(titulo, modifier = Modifier.testTag("pedido_numero"))
                },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.accion_volver),
                        )
                    }
                },
            )
        },
    ) { padding ->
        when (val actual = estado) {
            is EstadoPedido.Cargando -> Centrado {
                // The tag lets UI tests tell the loading state apart from the error and ready
                // states.
                CircularProgressIndicator(modifier = Modifier.testTag("cargando_detalle"))
            }
            is EstadoPedido.Error -> Centrado {
                // mensajeResId is a string resource id chosen by the view model; this screen only
                // resolves it and compares it against the two ids that hide the retry button.
                Text(stringResource(actual.mensajeResId), color = MaterialTheme.colorScheme.error)
                // Pedido ajeno o inexistente: no se ofrece reintentar.
                if (actual.mensajeResId != R.string.pedido_cliente_ajeno &&
                    actual.mensajeResId != R.string.pedido_no_encontrado
                ) {
                    Spacer(Modifier.height(8.dp))
                    // For any other error id the button calls cargar through a method reference,
                    // with no arguments; the screen changes only when estado emits again.
                    Button(onClick = viewModel::cargar) {
                        Text(stringResource(R.string.catalogo_reintentar))
                    }
                }
            }
            is EstadoPedido.Listo -> Pedido(
                pedido = actual.pedido,
                delCliente = delCliente,
                modifier = Modifier.padding(padding),
            )
        }
    }
}

/**
 * Lays out a loaded order top to bottom: client name, a card with total, status and optional
 * stock-out reason, then optional delivery date, visit marker and stage timeline, and finally the
 * product lines. Every amount uses the order's single monedaCodigo.
 */
@Composable
private fun Pedido(
    pedido: DetallePedidoDto,
    delCliente: Boolean,
    modifier: Modifier = Modifier,
) {
    // Scrollable entero: el seguimiento alarga la pantalla y debe alcanzarse.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = pedido.cliente,
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.testTag("pedido_cliente_nombre"),
        )
        // Totales y estado. Si precio() no puede formatear la cifra, se muestra un guion.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = stringResource(R.string.pedido_total_orden),
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = CatalogoProductos.precio(pedido.total, pedido.monedaCodigo) ?: "—",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("pedido_total"),
                )
                // With delCliente true and etapa null the text falls back to estado; with
                // delCliente false, etapa is ignored even when it is present.
                Text(
                    text = stringResource(
                        R.string.pedido_estado,
                        // delCliente elige la etapa (si viene) en vez del estado.
                        if (delCliente) pedido.etapa ?: pedido.estado else pedido.estado,
                    ),
                    modifier = Modifier.testTag("pedido_estado"),
                )
                // Only the exact string "sin_existencias" adds the stock-out message; any other
                // motivo, including null, adds nothing to the card.
                if (pedido.motivo == "sin_existencias") {
                    Text(
                        text = stringResource(R.string.pedido_motivo_sin_existencias),
                        modifier = Modifier.testTag("pedido_motivo"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }

        // Fecha estimada de entrega: se muestra sólo cuando viene en el pedido.
        pedido.fechaEntregaEstimada?.let { fecha ->
            Text(
                text = stringResource(R.string.pedido_entrega, fecha),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("pedido_entrega"),
            )
        }

        // Marcador de origen. Null en los pedidos ordinarios.
        // Only whether visitaId is null matters here; its value is never shown.
        if (pedido.visitaId != null) {
            Text(
                text = stringResource(R.string.pedido_de_visita),
                modifier = Modifier.testTag("pedido_de_visita"),
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // Seguimiento por etapa: aparece tras el estado y antes del desglose.
        if (delCliente && pedido.etapas.isNotEmpty()) {
            // The list is passed in its given order, and Seguimiento treats the last entry as the
            // current stage. The isNotEmpty check means Seguimiento always receives at least one
            // stage.
            Seguimiento(etapas = pedido.etapas)
        }

        Text(
            stringResource(R.string.pedido_detalle),
            style = MaterialTheme.typography.labelLarge,
        )
        // Each line's tag is built from productoId, so two lines with the same product would share
        // a tag. A divider follows every line, including the last.
        pedido.lineas.forEach { linea ->
            Column(Modifier.fillMaxWidth().testTag("linea_${linea.productoId}")) {
                Text(linea.producto, style = MaterialTheme.typography.bodyLarge)
                // Each amount is formatted on its own, so one unformattable value shows a dash
                // while the others still show a price.
                Text(
                    // pedido_linea_detalle pide (cantidad, unitario, subtotal) en ese orden.
                    text = stringResource(
                        R.string.pedido_linea_detalle,
                        linea.cantidad,
                        CatalogoProductos.precio(linea.precioUnitario, pedido.monedaCodigo) ?: "—",
                        CatalogoProductos.precio(linea.subtotal, pedido.monedaCodigo) ?: "—",
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            HorizontalDivider()
        }
    }
}

/**
 * Seguimiento por etapa del pedido: línea de tiempo con la etapa actual (la última
 * entrada) resaltada y cuándo se alcanzó cada una.
 */
@Composable
private fun Seguimiento(etapas: List<EtapaPedidoDto>) {
    // Seguimiento adds its header and Column straight into Pedido's Column, so both get Pedido's
    // 12.dp spacing between them.
    Text(
        text = stringResource(R.string.pedido_seguimiento),
        style = MaterialTheme.typography.labelLarge,
    )
    Column(
        modifier = Modifier.fillMaxWidth().testTag("pedido_etapas"),
        verticalArrangement = Arrangement.Top,
    ) {
        // esActual holds only for the last index; for example, with three stages at indexes 0, 1
        // and 2, only stage 2 gets the primary dot, bold text and primary color. The per-row tag
        // uses the index, so tests address stages by position.
        etapas.forEachIndexed { index, etapa ->
            val esActual = index == etapas.lastIndex
            // mergeDescendants: cada etapa se anuncia completa, no como trozos sueltos
            // que un lector de pantalla leería uno por uno.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .semantics(mergeDescendants = true) {}
                    .testTag("etapa_$index"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Punto de la línea de tiempo: la etapa actual en color, las anteriores atenuadas.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(
                            if (esActual) MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                            CircleShape,
                        ),
                )
                // Keeps the dot apart from the stage name; the dot's 12.dp and this 12.dp together
                // set where every name starts.
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the stage name all the width left after the dot and the date,
                // which pushes the date to the row's end edge. A long name shrinks its own space
                // instead of the date's.
                Text(
                    text = etapa.etapa,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = if (esActual) FontWeight.Bold else FontWeight.Normal,
                    color = if (esActual) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.weight(1f),
                )
                // The date text is whatever PedidosVendedor.fechaYHoraLocal returns for desde, so
                // its format is set there, not in this screen.
                Text(
                    text = PedidosVendedor.fechaYHoraLocal(etapa.desde),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
