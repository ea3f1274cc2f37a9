/*
 * Shows the seller's visit agenda and routes each user action to a navigation callback. It reads
 * the view model's agenda state, asks for one load when the screen first appears, and recomposes
 * on every new state. The scaffold puts the shared top bar and the seller bottom bar above and
 * below the content, with the Visitas tab marked as current. The content has a header with the
 * schedule button, a route button, and a body chosen by the state: a spinner, an error with a
 * retry button, an empty message, or a lazy list of visits.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.weltaza.medisupply.mobile.ui.components.MediSupplyTopAppBar
import com.weltaza.medisupply.mobile.ui.productos.Centrado

/**
 * Pestaña **Visitas** del hub del vendedor. Carga la agenda del vendedor; cada fila navega a la
 * ficha de la visita ([onVisita]).
 */
@Composable
fun VisitasScreen(
    viewModel: VisitasViewModel,
    onAgendar: () -> Unit,
    onVisita: (Int) -> Unit,
    onOrdenes: () -> Unit,
    onClientes: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onRuta: () -> Unit = {},
) {
    // The state is read through a delegated property, so each new value the view model emits
    // recomposes the screen and picks a new branch below.
    val estado by viewModel.estado.collectAsState()

    // The Unit key makes the load run once when the screen enters composition, not on every
    // recomposition. It runs again only if the screen leaves composition and later comes back.
    LaunchedEffect(Unit) { viewModel.cargar() }

    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = onNavigateToSettings) },
        bottomBar = {
            SellerBottomNavigationBar(
                actual = PestanaVendedor.Visitas,
                onOrdenes = onOrdenes,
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
            // The title takes weight 1f, so it fills the space that is left, and the add button
            // stays at the end even when the title text is long.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A long title shrinks within its weighted space instead of pushing the add button
                // off the row.
                Text(
                    text = stringResource(R.string.visitas_titulo),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold,
                )

                // The whole outlined surface acts as the tap target for scheduling a new visit,
                // and UI tests find it by the agendar_visita tag.
                Surface(
                    onClick = onAgendar,
                    modifier = Modifier.testTag("agendar_visita"),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    shadowElevation = 2.dp,
                ) {
                    // The icon has no visible label, so the content description is its only
                    // accessible name.
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = stringResource(R.string.visitas_agendar),
                        modifier = Modifier
                            .padding(8.dp)
                            .size(24.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Acceso a la ruta.
            OutlinedButton(
                onClick = onRuta,
                modifier = Modifier
                    .padding(start = 16.dp, bottom = 8.dp)
                    .testTag("ver_ruta"),
            ) {
                Text(stringResource(R.string.ruta_ver))
            }

            // The state is bound to a local val because a delegated property can't be smart-cast.
            // The binding lets each branch read mensajeResId or visitas directly.
            when (val agenda = estado) {
                is EstadoAgenda.Cargando -> {
                    Centrado { CircularProgressIndicator() }
                }
                is EstadoAgenda.Error -> {
                    Centrado {
                        Text(
                            text = stringResource(agenda.mensajeResId),
                            color = MaterialTheme.colorScheme.error,
                        )
                        Spacer(Modifier.height(8.dp))
                        // Retry calls the same load as the first effect, so what the screen shows
                        // next depends only on the state the view model sets.
                        Button(onClick = viewModel::cargar) {
                            Text(stringResource(R.string.productos_reintentar))
                        }
                    }
                }
                is EstadoAgenda.Lista -> {
                    // A loaded but empty agenda gets its own message, so it is never confused with
                    // the loading spinner.
                    if (agenda.visitas.isEmpty()) {
                        Centrado { Text(stringResource(R.string.visitas_sin_visitas)) }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keying rows by visit id keeps each row's identity when the list
                            // changes. LazyColumn requires keys to be unique, so two visits with
                            // the same id would fail at runtime.
                            items(agenda.visitas, key = { it.id }) { v ->
                                VisitaItem(
                                    visita = v,
                                    onClick = { onVisita(v.id) },
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
