/*
 * Builds the seller's route-of-the-day screen in Compose. RutaScreen collects the view model's
 * estado and fecha flows, starts a first load and switches among loading, error with retry, empty
 * and list states. The day selector only reports moves and picks back to the view model, which
 * owns the date. Paradas then lays out the map, a header, the travel leg before each stop and the
 * stop rows in one scrolling LazyColumn. The map composable is a parameter: its default is built
 * from the stops that have both coordinates, and callers can replace it.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.ParadaDto
import com.weltaza.medisupply.mobile.data.models.RutaDto
import com.weltaza.medisupply.mobile.ui.productos.Centrado
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Ruta del día: selector de fecha, mapa de la ruta, resumen y lista de paradas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RutaScreen(
    viewModel: RutaViewModel,
    onVolver: () -> Unit,
    onVisita: (Int) -> Unit,
    onAbrirEnlace: (String) -> Unit,
    mapa: @Composable (RutaDto) -> Unit = { ruta ->
        MapaDeLaRuta(ruta, Modifier.fillMaxWidth().height(240.dp).testTag("ruta_mapa"))
    },
) {
    // Both flows are collected as Compose state, so any change in the view model recomposes the
    // screen. The selector shows fecha even while estado is still loading.
    val estado by viewModel.estado.collectAsState()
    val fecha by viewModel.fecha.collectAsState()

    // Keyed on Unit, this load runs once when the screen enters composition, not on every
    // recomposition. Within this screen, cargar is called again only from the retry button.
    LaunchedEffect(Unit) { viewModel.cargar() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.ruta_titulo)) },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.volver))
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The selector sits above the when, so the day can be changed in every state,
            // including error and an empty route.
            SelectorDeDia(
                fecha = fecha,
                onMover = viewModel::moverDias,
                onElegir = viewModel::elegir,
            )
            // Binding estado to e lets the smart cast reach mensajeResId and ruta, because a
            // delegated property cannot be smart cast.
            when (val e = estado) {
                is EstadoRuta.Cargando -> Centrado { CircularProgressIndicator() }
                is EstadoRuta.Error -> Centrado {
                    Text(stringResource(e.mensajeResId), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Retry reuses cargar, the same entry point as the first load.
                    Button(onClick = viewModel::cargar) { Text(stringResource(R.string.reintentar)) }
                }
                is EstadoRuta.Lista -> {
                    // An empty route shows a message instead of a bare map and header, so Paradas
                    // always receives at least one stop.
                    if (e.ruta.paradas.isEmpty()) {
                        Centrado { Text(stringResource(R.string.ruta_vacia)) }
                    } else {
                        Paradas(e.ruta, onVisita, onAbrirEnlace, mapa)
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SelectorDeDia(fecha: LocalDate, onMover: (Long) -> Unit, onElegir: (LocalDate) -> Unit) {
    // remember keeps the dialog's open flag across recompositions but not across a configuration
    // change, because it is not rememberSaveable.
    var abierto by remember { mutableStateOf(false) }
    // The first configured locale picks the language of the FULL date format, including the
    // weekday and month names.
    val idioma = LocalConfiguration.current.locales[0]
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onMover receives a signed day offset: -1 here and 1 on the right arrow. The view model
        // applies it to the current date.
        IconButton(onClick = { onMover(-1) }, modifier = Modifier.testTag("ruta_dia_anterior")) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = stringResource(R.string.ruta_dia_anterior))
        }
        // weight(1f) gives the date text all the width left between the two arrow buttons.
        TextButton(onClick = { abierto = true }, modifier = Modifier.weight(1f).testTag("ruta_fecha")) {
            Text(fecha.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL).withLocale(idioma)))
        }
        IconButton(onClick = { onMover(1) }, modifier = Modifier.testTag("ruta_dia_siguiente")) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = stringResource(R.string.ruta_dia_siguiente))
        }
    }
    if (abierto) {
        // The Material date picker works in epoch milliseconds at UTC midnight, so the date is
        // converted at the start of its day in UTC. Because the state is created only while the
        // dialog is open, each opening starts from the current fecha.
        val estadoFecha = rememberDatePickerState(
            initialSelectedDateMillis = fecha.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
        )
        DatePickerDialog(
            onDismissRequest = { abierto = false },
            confirmButton = {
                TextButton(onClick = {
                    estadoFecha.selectedDateMillis?.let {
                        // The millis are read back in UTC, the inverse of the conversion above, so
                        // a picked day maps to the same LocalDate whatever the device zone is. If
                        // no date is selected, onElegir is skipped, but the dialog still closes.
                        onElegir(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    abierto = false
                }) { Text(stringResource(R.string.aceptar)) }
            },
            dismissButton = { TextButton(onClick = { abierto = false }) { Text(stringResource(R.string.cancelar)) } },
        ) { DatePicker(state = estadoFecha) }
    }
}

/**
 * Mapa, cabecera (botón de Google Maps y resumen), lista de paradas y, si hay desplazamientos,
 * la fuente de los tiempos; todo en una sola columna con scroll.
 */
@Composable
private fun Paradas(
    ruta: RutaDto,
    onVisita: (Int) -> Unit,
    onAbrirEnlace: (String) -> Unit,
    mapa: @Composable (RutaDto) -> Unit,
) {
    // The locale is passed down to resumen and Tramo, which use it to format distances.
    val idioma = LocalConfiguration.current.locales[0]
    // El enlace solo cambia con la ruta.
    val enlace = remember(ruta) { RutaDelDia.enlaceGoogleMaps(ruta.paradas) }
    // This uses the same both-coordinates test as the default map's points. The warning below
    // therefore depends on stops that can be placed, not on the total count.
    val ubicadas = ruta.paradas.count { it.latitud != null && it.longitud != null }
    LazyColumn(Modifier.fillMaxSize()) {
        // The map is the first lazy item, so it scrolls away with the list instead of staying
        // fixed above it.
        item { mapa(ruta) }
        item {
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                // enlaceGoogleMaps can return null, and then no button is shown.
                if (enlace != null) {
                    Button(onClick = { onAbrirEnlace(enlace) }, modifier = Modifier.testTag("ruta_google_maps")) {
                        Text(stringResource(R.string.ruta_ver_en_google_maps))
                    }
                }
                // Con más de 11 paradas ubicadas se avisa de que solo entran las primeras.
                if (ubicadas > RutaDelDia.PARADAS_EN_GOOGLE_MAPS) {
                    Text(
                        text = stringResource(R.string.ruta_primeras_paradas, RutaDelDia.PARADAS_EN_GOOGLE_MAPS),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // resumen adds the totals only when at least one stop has a computed leg.
                Text(
                    text = resumen(ruta, idioma),
                    modifier = Modifier.padding(top = 8.dp).testTag("ruta_resumen"),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            HorizontalDivider()
        }
        // Keying by stop id ties each item's state to its stop when the order changes, and
        // duplicate ids make LazyColumn throw. Each item draws the leg that leads to the stop
        // before the stop row itself.
        items(ruta.paradas, key = { it.id }) { parada ->
            parada.desplazamiento?.let { d -> Tramo(parada.id, d.minutos, d.metros, d.holguraMinutos, idioma) }
            Parada(parada, onVisita)
        }
        // La fuente de los tiempos solo se muestra si alguna parada tiene desplazamiento calculado.
        if (ruta.paradas.any { it.desplazamiento != null }) {
            // Any fuente other than exactly "google" shows the straight-line source text.
            item {
                Text(
                    text = stringResource(
                        if (ruta.fuente == "google") R.string.ruta_fuente_google
                        else R.string.ruta_fuente_linea_recta,
                    ),
                    modifier = Modifier.padding(16.dp).testTag("ruta_fuente"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Número de visitas y, si hay desplazamientos calculados, la duración y distancia totales de la ruta.
 */
@Composable
private fun resumen(ruta: RutaDto, idioma: Locale): String {
    // The count is passed twice: once to choose the plural form and once as the format argument.
    // For example, 1 gives the singular form, and 3 gives the plural form filled with 3.
    val visitas = pluralStringResource(R.plurals.ruta_visitas, ruta.paradas.size, ruta.paradas.size)
    // When no stop has a leg, only the visit count is returned, and totalMinutos and totalMetros
    // are never read.
    if (ruta.paradas.all { it.desplazamiento == null }) return visitas
    return stringResource(
        R.string.ruta_resumen,
        visitas,
        RutaDelDia.duracion(ruta.totalMinutos),
        RutaDelDia.distancia(ruta.totalMetros, idioma),
    )
}

@Composable
private fun Parada(parada: ParadaDto, onVisita: (Int) -> Unit) {
    // The whole row reports the stop id to onVisita. Because clickable comes before padding, the
    // padded area also responds to taps.
    Row(
        Modifier.fillMaxWidth().clickable { onVisita(parada.id) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("parada_${parada.id}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The stored orden is shown, not the row's position in the list.
        NumeroDeParada(parada.orden)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = parada.cliente,
                style = MaterialTheme.typography.bodyLarge,
            )
            // estadoCodigo is turned into a translated status label through
            // AgendaVisitas.estadoResId. It is then combined with the start and end hours.
            Text(
                text = stringResource(
                    R.string.ruta_parada_horario,
                    stringResource(AgendaVisitas.estadoResId(parada.estadoCodigo)),
                    parada.horaInicio,
                    parada.horaFin,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Sin coordenadas se indica que la visita no tiene ubicación en lugar de la dirección.
            val direccion = if (parada.latitud != null && parada.longitud != null) parada.direccion
                else stringResource(R.string.visita_sin_ubicacion)
            // A stop with coordinates but no address leaves direccion null, so no line is drawn. A
            // stop without coordinates always shows the no-location notice.
            if (direccion != null) {
                Text(
                    text = direccion,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/** Círculo con el número de orden de la parada. */
@Composable
fun NumeroDeParada(orden: Int) {
    // The circle has a fixed 28 dp size whatever the number of digits in orden.
    Box(
        Modifier.size(28.dp).background(MaterialTheme.colorScheme.primary, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = orden.toString(),
            color = MaterialTheme.colorScheme.onPrimary,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Tiempo y distancia del tramo hasta la parada, con un aviso si la holgura es negativa. */
@Composable
private fun Tramo(id: Int, minutos: Int, metros: Int, holgura: Int, idioma: Locale) {
    // Test tags carry the stop id, so each leg and its warning can be found separately.
    Column(Modifier.padding(start = 30.dp, end = 16.dp).testTag("tramo_$id")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(8.dp))
            // Duration and distance are joined with a middle dot and share the locale that the
            // summary uses.
            Text(
                text = "${RutaDelDia.duracion(minutos)} · ${RutaDelDia.distancia(metros, idioma)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Holgura negativa: no se llega a tiempo a la visita.
        if (holgura < 0) {
            // Only a strictly negative holgura shows the warning, so zero shows none.
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("aviso_$id")) {
                Icon(
                    Icons.Default.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(8.dp))
                // The shortfall is negated before formatting. For example, a holgura of -15 passes
                // 15 to duracion.
                Text(
                    text = stringResource(R.string.ruta_no_alcanza, RutaDelDia.duracion(-holgura)),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
