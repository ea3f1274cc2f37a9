/*
 * Renders a client's delivery-tracking screen from the state exposed by SeguimientoViewModel,
 * showing a spinner, an error with an optional retry, or the loaded tracking record. The public
 * composable observes that state, chooses the top-bar title and the body for the current
 * EstadoSeguimiento case, and hands the loaded DTO and the view model's cargar callback to the
 * private Seguimiento composable. Seguimiento draws an optional map, the destination, a status
 * card, a notice when there is nothing to trace, and a reload button. Retries and reloads both
 * call viewModel.cargar, and the screen only reflects whatever state is observed afterwards.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/**
 * Pantalla de seguimiento de una entrega para el cliente. Muestra el estado
 * de su entrega, el estimado de llegada, el vehículo que la transporta y la
 * última posición conocida.
 *
 * El mapa se inyecta mediante [mapa] y solo se dibuja cuando la entrega tiene
 * algo que trazar; por defecto queda vacío, y los estados, los textos y la
 * acción "Actualizar" se muestran igual aunque no haya mapa.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeguimientoEntregaScreen(
    viewModel: SeguimientoViewModel,
    onVolver: () -> Unit,
    mapa: @Composable (SeguimientoEntregaDto) -> Unit = {}
) {
    // collectAsState turns the view model's estado into Compose state, so each new value
    // recomposes both the title and the body read from it.
    val estado by viewModel.estado.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val titulo = (estado as? EstadoSeguimiento.Listo)?.let {
                        // The order id appears only once tracking is loaded. For example, Listo
                        // with pedidoId 42 formats entrega_titulo with 42, while Cargando and
                        // Error fall back to the generic deliveries label.
                        stringResource(R.string.entrega_titulo, it.seguimiento.pedidoId)
                    } ?: stringResource(R.string.nav_deliveries)
                    Text(titulo, modifier = Modifier.testTag("entrega_titulo"))
                },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.atras)
                        )
                    }
                }
            )
        }
    ) { padding ->
        when (val e = estado) {
            is EstadoSeguimiento.Cargando -> Centrado {
                CircularProgressIndicator()
            }
            is EstadoSeguimiento.Error -> Centrado {
                Text(
                    text = stringResource(e.mensajeResId),
                    color = MaterialTheme.colorScheme.error
                )
                // The retry button is hidden only for the entrega_no_encontrada message; every
                // other error resource gets the spacer and the button.
                if (e.mensajeResId != R.string.entrega_no_encontrada) {
                    Spacer(Modifier.height(8.dp))
                    // The method reference passes cargar itself, so it runs on every click rather
                    // than once during composition.
                    Button(onClick = viewModel::cargar) {
                        Text(stringResource(R.string.entrega_actualizar))
                    }
                }
            }
            is EstadoSeguimiento.Listo -> Seguimiento(
                s = e.seguimiento,
                onActualizar = viewModel::cargar,
                mapa = mapa,
                modifier = Modifier.padding(padding)
            )
        }
    }
}

/**
 * Stateless layout for one loaded record: it reads only the DTO and reports reload clicks through
 * onActualizar.
 */
@Composable
private fun Seguimiento(
    s: SeguimientoEntregaDto,
    onActualizar: () -> Unit,
    mapa: @Composable (SeguimientoEntregaDto) -> Unit,
    modifier: Modifier
) {
    // The outer column scrolls so the map, card and button stay reachable on short screens. The
    // map sits outside the padded inner column, so it spans the full width with no 16dp inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        // EntregasCliente.conMapa decides whether to draw the map. When it returns false, mapa is
        // never invoked, so the caller's map composable only ever receives records that pass that
        // check.
        if (EntregasCliente.conMapa(s)) {
            mapa(s)
        }
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(s.destino.cliente, style = MaterialTheme.typography.headlineSmall)
            // Only the non-null address parts are joined. For example, direccion "Calle 1" with a
            // null ciudad gives "Calle 1"; when both are null the list is empty, takeIf yields
            // null and no Text is emitted.
            listOfNotNull(s.destino.direccion, s.destino.ciudad)
                .takeIf { it.isNotEmpty() }
                ?.let { direccion ->
                    Text(direccion.joinToString(", "), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }

            // Estado, vehículo y llegada estimada.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A localized label looked up from estadoCodigo is preferred. When
                    // EntregasCliente.estado returns null, the DTO's raw estado text is shown
                    // instead.
                    val etiqueta = EntregasCliente.estado(s.estadoCodigo)
                        ?.let { stringResource(it) } ?: s.estado
                    Text(
                        stringResource(R.string.entrega_estado, etiqueta),
                        modifier = Modifier.testTag("entrega_estado")
                    )
                    // The plate, estimated arrival, scheduled date and last position each render
                    // only when their field is non-null, so the card can shrink to the status line
                    // alone.
                    s.vehiculo?.let {
                        Text(
                            stringResource(R.string.entrega_camion, it.placa),
                            modifier = Modifier.testTag("entrega_camion")
                        )
                    }
                    s.llegadaEstimada?.let {
                        // The same PedidosVendedor.fechaYHoraLocal formatter is used for all three
                        // timestamps, so they read consistently.
                        Text(
                            stringResource(
                                R.string.entrega_llegada_estimada,
                                PedidosVendedor.fechaYHoraLocal(it)
                            ),
                            modifier = Modifier.testTag("entrega_llegada_estimada"),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    s.fechaProgramada?.let {
                        Text(
                            stringResource(
                                R.string.entrega_llegada_programada,
                                PedidosVendedor.fechaYHoraLocal(it)
                            ),
                            modifier = Modifier.testTag("entrega_programada")
                        )
                    }
                    // This line shows when the position was recorded, not its coordinates. It
                    // needs both a vehicle and a position.
                    s.vehiculo?.posicion?.let {
                        Text(
                            stringResource(
                                R.string.entrega_ultima_posicion,
                                PedidosVendedor.fechaYHoraLocal(it.fecha)
                            ),
                            modifier = Modifier.testTag("entrega_ultima_posicion"),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }

            // Aviso cuando no hay nada que trazar en el mapa.
            if (s.estadoCodigo != EntregasCliente.EN_CAMINO) {
                // Any status code other than "en_transito" shows the not-yet-departed notice, even
                // if a position is present.
                Text(
                    stringResource(R.string.entrega_sin_salir),
                    modifier = Modifier.testTag("entrega_sin_mapa")
                )
            } else if (s.vehiculo?.posicion == null) {
                // An in-transit record with no position shows this notice, and an in-transit
                // record with a position shows none. Both notices share the testTag
                // "entrega_sin_mapa", so a test can find either one by a single tag.
                Text(
                    stringResource(R.string.entrega_sin_posicion),
                    modifier = Modifier.testTag("entrega_sin_mapa")
                )
            }

            // Vuelve a cargar el seguimiento de la entrega.
            OutlinedButton(
                onClick = onActualizar,
                modifier = Modifier.testTag("entrega_actualizar")
            ) { Text(stringResource(R.string.entrega_actualizar)) }
        }
    }
}
