/*
 * Compose screen for scheduling a visit. It reads the view model's flows for the client list,
 * chosen client, date, hour, saving flag, error and result, and writes each user pick straight
 * back into the matching mutable flow. The client list state decides whether to show a spinner, an
 * error text or the form. The form has two dropdown selectors and a date field, and its OK button
 * calls agendar. When agendada turns non-null, an effect calls onAgendada.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SelectableDates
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.productos.Centrado
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** Formulario de agenda de una visita. */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun NuevaVisitaScreen(viewModel: NuevaVisitaViewModel, onVolver: () -> Unit, onAgendada: () -> Unit) {
    val clientes by viewModel.clientes.collectAsState()
    val clienteId by viewModel.clienteId.collectAsState()
    val fecha by viewModel.fecha.collectAsState()
    val hora by viewModel.hora.collectAsState()
    val guardando by viewModel.guardando.collectAsState()
    val error by viewModel.error.collectAsState()
    val agendada by viewModel.agendada.collectAsState()
    // Read from the device clock on every recomposition; the same value bounds the date picker and
    // is passed to AgendaVisitas.puedeAgendar, so the field and the button agree on what counts as
    // today.
    val hoy = LocalDate.now()

    // Keyed on agendada, so the effect reruns each time the result changes; the null check keeps
    // the initial null state from navigating away.
    LaunchedEffect(agendada) { if (agendada != null) onAgendada() }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.visitas_agendar)) },
            navigationIcon = { IconButton(onClick = onVolver) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) } },
        )
    }) { padding ->
        when (val e = clientes) {
            is EstadoCartera.Cargando -> Centrado { CircularProgressIndicator() }
            is EstadoCartera.Error -> Centrado {
                // The error state carries a string resource id rather than text, so the message is
                // resolved here in the current locale.
                Text(stringResource(e.mensajeResId), color = MaterialTheme.colorScheme.error)
            }
            is EstadoCartera.Lista -> Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Options are pairs of client id and name, and the shown name is looked up by id,
                // so a clienteId that matches no listed client leaves the field empty.
                Selector(
                    etiqueta = stringResource(R.string.visita_cliente),
                    opciones = e.clientes.map { it.id to it.nombre },
                    elegido = e.clientes.firstOrNull { it.id == clienteId }?.nombre,
                    tag = "visita_cliente",
                    onElegir = { viewModel.clienteId.value = it },
                )
                CampoFecha(fecha = fecha, hoy = hoy, onElegir = { viewModel.fecha.value = it })
                // Hours are keyed by their index in AgendaVisitas.HORAS, and the callback maps
                // that index back to the text; picking the third entry sends 2, which stores
                // HORAS[2].
                Selector(
                    etiqueta = stringResource(R.string.visita_hora),
                    opciones = AgendaVisitas.HORAS.mapIndexed { i, h -> i to h },
                    elegido = hora,
                    tag = "visita_hora",
                    onElegir = { viewModel.hora.value = AgendaVisitas.HORAS[it] },
                )
                // error holds a string resource id; when it is null, nothing is drawn here.
                error?.let {
                    Text(
                        stringResource(it),
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.testTag("visita_error"),
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onVolver) { Text(stringResource(R.string.cancelar)) }
                    // Enabled only when no save is in progress and puedeAgendar accepts the
                    // current client, date and hour against today, so an incomplete form cannot
                    // start agendar.
                    Button(
                        onClick = viewModel::agendar,
                        enabled = !guardando && AgendaVisitas.puedeAgendar(clienteId, fecha, hora, hoy),
                        modifier = Modifier.testTag("visita_ok"),
                    ) { Text(stringResource(R.string.ok)) }
                }
            }
        }
    }
}

/** Picker nativo de fecha con PASADO BLOQUEADO (selectableDates desde hoy UTC). */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
private fun CampoFecha(fecha: LocalDate?, hoy: LocalDate, onElegir: (LocalDate) -> Unit) {
    var abierto by remember { mutableStateOf(false) }
    // Rebuilt only when hoy changes, so the picker's bounds follow the current day.
    val selectable = remember(hoy) {
        object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                // The picker reports days as UTC-midnight millis, so converting in UTC gives back
                // the exact calendar day shown. The check only rejects days before hoy: with hoy
                // as the 10th, the 9th is rejected and the 10th is allowed.
                val date = Instant.ofEpochMilli(utcTimeMillis)
                    .atZone(ZoneOffset.UTC).toLocalDate()
                return !date.isBefore(hoy)
            }
            /**
             * Hides years before the current year from the picker's year list.
             */
            override fun isSelectableYear(year: Int): Boolean = year >= hoy.year
        }
    }
    val state = rememberDatePickerState(selectableDates = selectable)
    // Read-only field that shows the date in ISO form, or nothing when it is null. Its empty
    // onValueChange means only the dialog can change the date.
    OutlinedTextField(
        value = fecha?.toString().orEmpty(),
        onValueChange = {},
        readOnly = true,
        label = { Text(stringResource(R.string.visita_fecha)) },
        trailingIcon = {
            IconButton(onClick = { abierto = true }, modifier = Modifier.testTag("visita_fecha_abrir")) {
                Icon(Icons.Default.ArrowDropDown, contentDescription = stringResource(R.string.visita_fecha))
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("visita_fecha"),
    )
    if (abierto) {
        DatePickerDialog(
            onDismissRequest = { abierto = false },
            confirmButton = {
                TextButton(onClick = {
                    state.selectedDateMillis?.let {
                        onElegir(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate())
                    }
                    abierto = false
                }) { Text(stringResource(R.string.ok)) }
            },
            dismissButton = { TextButton(onClick = { abierto = false }) { Text(stringResource(R.string.cancelar)) } },
        ) { DatePicker(state = state) }
    }
}

/**
 * Read-only dropdown field that reports the Int key of the chosen option. The tag names the field,
 * and the same tag with "_abrir" names the button that opens the menu.
 */
@Composable
private fun Selector(
    etiqueta: String,
    opciones: List<Pair<Int, String>>,
    elegido: String?,
    tag: String,
    onElegir: (Int) -> Unit,
) {
    var abierto by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = elegido.orEmpty(),
            onValueChange = {},
            readOnly = true,
            label = { Text(etiqueta) },
            trailingIcon = {
                IconButton(onClick = { abierto = true }, modifier = Modifier.testTag("${tag}_abrir")) {
                    Icon(Icons.Default.ArrowDropDown, contentDescription = etiqueta)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag),
        )
        // Choosing an item reports its key and closes the menu; dismissing the menu closes it
        // without reporting anything.
        DropdownMenu(expanded = abierto, onDismissRequest = { abierto = false }) {
            opciones.forEach { (clave, texto) ->
                DropdownMenuItem(text = { Text(texto) }, onClick = { onElegir(clave); abierto = false })
            }
        }
    }
}
