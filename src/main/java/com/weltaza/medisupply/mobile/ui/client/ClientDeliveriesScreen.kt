/*
 * Shows the client's deliveries from the view model's state flow. Depending on the current
 * EstadoEntregas variant, it renders a spinner, an error with retry, an empty message or a list.
 * Loading starts when the screen enters composition, and the retry button calls that same cargar
 * method. Fila builds each row from an EntregaDto, and the code "en_transito" decides the badge
 * colours, the follow hint and where a tap navigates. Status labels fall back to the server's raw
 * text when EntregasCliente has no resource for the code.
 */
package com.weltaza.medisupply.mobile.ui.client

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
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
import com.weltaza.medisupply.mobile.data.models.EntregaDto
import com.weltaza.medisupply.mobile.ui.components.MediSupplyTopAppBar
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/**
 * Pestaña "Entregas" del rol Cliente: entregas en tránsito y reprogramadas, con
 * estado de carga/error/vacío; los códigos se resuelven a etiquetas localizadas
 * en la capa de UI (ver [EntregasCliente]).
 */
@Composable
fun ClientDeliveriesScreen(
    viewModel: EntregasViewModel,
    onNavigateToSettings: () -> Unit = {},
    onSeguimiento: (Int) -> Unit = {},
    onPedido: (Int) -> Unit = {},
    onVisitas: () -> Unit = {},
    onOrdenes: () -> Unit = {},
) {
    // collectAsState recomposes the screen whenever viewModel.estado emits, so the when below
    // always renders the latest state.
    val estado by viewModel.estado.collectAsState()
    // With Unit as the key, cargar runs once each time the screen enters composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) { viewModel.cargar() }

    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = onNavigateToSettings) },
        bottomBar = {
            ClientBottomNavigationBar(
                seleccionada = PestanaCliente.Entregas,
                onVisitas = onVisitas,
                onOrdenes = onOrdenes,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            Text(
                text = stringResource(R.string.nav_deliveries),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 24.dp),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
            )
            // Binding the state to e smart-casts it, so each branch can read mensajeResId or
            // entregas directly.
            when (val e = estado) {
                is EstadoEntregas.Cargando -> Centrado { CircularProgressIndicator(color = MaterialTheme.colorScheme.primary) }
                is EstadoEntregas.Error -> Centrado {
                    Text(text = stringResource(e.mensajeResId), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry passes the same cargar reference used for the initial load, so a
                    // failed load can be repeated without leaving the screen.
                    Button(onClick = viewModel::cargar) { Text(stringResource(R.string.cu25_retry)) }
                }
                is EstadoEntregas.Lista -> if (e.entregas.isEmpty()) {
                    Centrado { Text(stringResource(R.string.entregas_lista_vacia)) }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keying rows by delivery id keeps row identity stable across reloads;
                        // Compose rejects duplicate keys, so ids in the list must be unique.
                        items(e.entregas, key = { it.id }) { entrega ->
                            // En tránsito abre el seguimiento; el resto, el pedido.
                            Fila(entrega) {
                                // Tracking receives the delivery id while the order screen
                                // receives pedidoId. For example, delivery 7 of order 42 opens
                                // onSeguimiento(7) when in transit and onPedido(42) otherwise.
                                if (entrega.estadoCodigo == EntregasCliente.EN_CAMINO) onSeguimiento(entrega.id)
                                else onPedido(entrega.pedidoId)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one delivery as a clickable column tagged "entrega_<id>". It shows a title with a status
 * badge, the date and optional plate, an optional rescheduling note and an optional follow hint.
 */
@Composable
private fun Fila(
    entrega: EntregaDto,
    onClick: () -> Unit,
) {
    // This is the same code comparison as the click handler above, so the badge colour and the
    // hint always agree with where a tap navigates.
    val enCamino = entrega.estadoCodigo == EntregasCliente.EN_CAMINO
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("entrega_${entrega.id}"),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // weight(1f) gives the order title all remaining width, which keeps the badge pinned to
        // the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.pedido_titulo, entrega.pedidoId),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.width(12.dp))
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (enCamino) MaterialTheme.colorScheme.primaryContainer
                else MaterialTheme.colorScheme.secondaryContainer,
            ) {
                // Known codes resolve to a localized string through EntregasCliente.estado;
                // unknown codes show the server's estado text unchanged.
                val etiqueta = EntregasCliente.estado(entrega.estadoCodigo)
                    ?.let { stringResource(it) } ?: entrega.estado
                Text(
                    text = etiqueta,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (enCamino) MaterialTheme.colorScheme.onPrimaryContainer
                    else MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
        // A missing scheduled date shows a dash instead; a present one is formatted with both date
        // and time.
        val fecha = entrega.fechaProgramada?.let { PedidosVendedor.fechaYHoraLocal(it) } ?: "—"
        // The plate is merged into the entrega_fecha_camion format only when placa is non-null;
        // otherwise the line shows the date alone.
        val fechaConPlaca = entrega.placa?.let { stringResource(R.string.entrega_fecha_camion, fecha, it) } ?: fecha
        Text(
            text = fechaConPlaca,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Present only for rescheduled deliveries; the earlier date is shown with fechaLocal, date
        // only, unlike the current date.
        entrega.anterior?.let { anterior ->
            val estadoAnteriorResId = EntregasCliente.anterior(anterior.estadoCodigo)
            // Uses the same fallback as the badge: a localized label through
            // EntregasCliente.anterior, else the previous entry's raw estado.
            val estadoAnterior = estadoAnteriorResId?.let { stringResource(it) } ?: anterior.estado
            val fechaAnterior = anterior.fechaProgramada?.let { PedidosVendedor.fechaLocal(it) } ?: "—"
            Text(
                text = stringResource(R.string.entrega_reprogramada, fechaAnterior, estadoAnterior),
                modifier = Modifier.testTag("reprogramada_${entrega.id}"),
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Observations on the previous entry get their own smaller line, shown only when
            // non-null.
            anterior.observaciones?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The follow hint appears only on in-transit rows, which are exactly the rows whose tap
        // opens tracking.
        if (enCamino) {
            Text(
                text = stringResource(R.string.entrega_seguir),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
