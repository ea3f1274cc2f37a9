/*
 * Renders a seller's visit detail from DetalleVisitaViewModel.estado: a spinner while loading, a
 * message with an optional retry on error, and, once loaded, a scrolling column of sections. The
 * loaded column shows the header, an optional new-order button, cancellation, then either the
 * registered result or the registration form, followed by videos and, if enabled, recommendations.
 * The private composables share no parameters beyond the view model and the visit. Each one
 * collects the flows it needs (guardando, error, the form fields, pendientes, recomendaciones), so
 * the view model is the single source of state. Every date-based choice uses LocalDate.now() at
 * recomposition time, so which sections appear can change as the day changes.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.MotivoDto
import com.weltaza.medisupply.mobile.data.models.RecomendacionDto
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.Centrado
import java.time.LocalDate

/** Detalle, registro y cancelación de una visita del vendedor. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetalleVisitaScreen(
    viewModel: DetalleVisitaViewModel,
    onVolver: () -> Unit,
    onCrearPedido: (clienteId: Int, visitaId: Int) -> Unit = { _, _ -> },
) {
    // Every new estado value recomposes the whole body and picks the branch below.
    val estado by viewModel.estado.collectAsState()
    val context = LocalContext.current
    // The callback calls registrar whatever the user answers in the permission prompt, passing the
    // same location supplier as the already-granted path. Location is read inside the lambda, so
    // the view model decides when, or whether, to ask for it.
    val pedirUbicacion =
        rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) { viewModel.registrar { UbicacionDispositivo.actual(context) } }
    // This lambda is handed to Formulario as its save action. If permission is already held it
    // registers at once; otherwise it launches the permission request, and the launcher callback
    // does the registering. Either way, one tap leads to one registrar call.
    val guardar = {
        if (UbicacionDispositivo.concedida(context)) {
            viewModel.registrar { UbicacionDispositivo.actual(context) }
        } else {
            pedirUbicacion.launch(UbicacionDispositivo.PERMISOS)
        }
    }

    // Only the Listo branch applies the Scaffold's content padding; the loading and error branches
    // are centered with Centrado instead.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.volver),
                        )
                    }
                },
            )
        },
    ) { padding ->
        when (val e = estado) {
            is EstadoVisita.Cargando -> Centrado { CircularProgressIndicator() }
            is EstadoVisita.Error ->
                Centrado {
                    Text(
                        stringResource(e.mensajeResId),
                        color = MaterialTheme.colorScheme.error,
                    )
                    // Retry is hidden for the visita_ajena and visita_no_encontrada messages, so
                    // for those two errors the screen shows only the text.
                    if (
                        e.mensajeResId != R.string.visita_ajena &&
                        e.mensajeResId != R.string.visita_no_encontrada
                    ) {
                        Spacer(Modifier.height(8.dp))
                        // Retry reuses viewModel.cargar, the same entry point that loads the
                        // visit.
                        Button(onClick = viewModel::cargar) {
                            Text(stringResource(R.string.catalogo_reintentar))
                        }
                    }
                }

            is EstadoVisita.Listo -> {
                val visita = e.visita
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(padding)
                            .padding(horizontal = 16.dp)
                            .verticalScroll(rememberScrollState()),
                ) {
                    Encabezado(visita)
                    // The order button appears only when PedidosVendedor.admitePedido accepts this
                    // visit for today. It passes the client and visit ids, and onCrearPedido does
                    // nothing by default.
                    if (PedidosVendedor.admitePedido(visita, LocalDate.now())) {
                        OutlinedButton(
                            onClick = { onCrearPedido(visita.clienteId, visita.id) },
                            modifier =
                                Modifier
                                    .padding(top = 16.dp)
                                    .testTag("visita_crear_pedido"),
                        ) {
                            Text(stringResource(R.string.pedido_crear_boton))
                        }
                    }
                    if (AgendaVisitas.cancelable(visita)) {
                        Cancelar(viewModel, visita)
                    }
                    when {
                        // Order matters here: a visit with registradaEn set always shows its
                        // result, even if registrable would also accept it. The form appears only
                        // for unregistered visits that AgendaVisitas.registrable accepts for
                        // today. Otherwise neither section is shown.
                        visita.registradaEn != null -> Resultado(visita)
                        AgendaVisitas.registrable(visita, LocalDate.now()) -> Formulario(viewModel, guardar)
                    }
                    // Videos decides for itself whether to draw anything, so this call can render
                    // nothing.
                    Videos(viewModel, visita)
                    if (viewModel.recomienda) {
                        Recomendaciones(viewModel)
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/** Encabezado del detalle: cliente, estado y fecha/hora. */
@Composable
private fun Encabezado(visita: DetalleVisitaDto) {
    Text(
        text = visita.cliente,
        modifier = Modifier.padding(top = 16.dp).testTag("visita_cliente_nombre"),
        style = MaterialTheme.typography.headlineSmall,
    )
    // The status code is first turned into a string resource by AgendaVisitas.estadoResId. That
    // text is then formatted with the date and the start and end hours, and the argument order
    // must match the placeholders in visita_fecha_hora.
    Text(
        text =
            stringResource(
                R.string.visita_fecha_hora,
                stringResource(AgendaVisitas.estadoResId(visita.estadoCodigo)),
                visita.fecha,
                visita.horaInicio,
                visita.horaFin,
            ),
        modifier = Modifier.testTag("visita_estado"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
    // The address row is shown only when direccion is non-null.
    visita.direccion?.let { Dato(R.string.cliente_direccion, it) }
}

/** Botón para cancelar la visita, con su diálogo de confirmación. */
@Composable
private fun Cancelar(
    viewModel: DetalleVisitaViewModel,
    visita: DetalleVisitaDto,
) {
    // confirmando is a local flag that opens the dialog; remember keeps it across recompositions
    // only while this section stays in composition.
    var confirmando by remember { mutableStateOf(false) }
    // guardando is shared with Formulario, so the cancel button is disabled while any save or
    // cancel from this view model is in progress.
    val guardando by viewModel.guardando.collectAsState()
    val errorResId by viewModel.error.collectAsState()
    OutlinedButton(
        onClick = { confirmando = true },
        modifier = Modifier.padding(top = 16.dp).testTag("visita_cancelar_visita"),
        colors =
            ButtonDefaults.outlinedButtonColors(
                contentColor = MaterialTheme.colorScheme.error,
            ),
        enabled = !guardando,
    ) { Text(stringResource(R.string.visita_cancelar)) }

    // When the visit is registrable, the error is left to Formulario, which reads the same error
    // flow. Only otherwise is it printed under the cancel button.
    if (!AgendaVisitas.registrable(visita, LocalDate.now())) {
        errorResId?.let {
            Text(
                stringResource(it),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }

    // The confirm button closes the dialog before calling cancelar, so it does not stay open while
    // the request runs. Dismiss and tapping outside only close it.
    if (confirmando) {
        AlertDialog(
            onDismissRequest = { confirmando = false },
            title = { },
            text = {
                Text(
                    stringResource(
                        R.string.visita_cancelar_explicacion,
                        visita.cliente,
                        visita.fecha,
                        visita.horaInicio,
                    ),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmando = false
                        viewModel.cancelar()
                    },
                    modifier = Modifier.testTag("visita_cancelar_confirmar"),
                ) { Text(stringResource(R.string.visita_cancelar_confirmar)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmando = false }) {
                    Text(stringResource(R.string.visita_cancelar_volver))
                }
            },
        )
    }
}

/** El resultado de una visita ya registrada. */
@Composable
private fun Resultado(visita: DetalleVisitaDto) {
    // A missing field is shown as a dash, so every row still appears on a registered visit.
    Dato(R.string.visita_contacto, visita.contacto ?: "\u2014")
    Dato(R.string.visita_hallazgos, visita.hallazgos ?: "\u2014")
    Dato(R.string.visita_sugerencias, visita.sugerencias ?: "\u2014")
    // The registration timestamp is shown through AgendaVisitas.horaLocal rather than as stored.
    visita.registradaEn?.let { registradaEn ->
        Text(
            text = stringResource(R.string.visita_registrada, AgendaVisitas.horaLocal(registradaEn)),
            modifier = Modifier.padding(top = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val lat = visita.latitud
    val lon = visita.longitud
    // Coordinates are shown only when sinUbicacion is false and both values are present. For
    // example, a latitude with a null longitude shows visita_sin_ubicacion. The values are printed
    // with toString, without rounding.
    val texto =
        if (visita.sinUbicacion || lat == null || lon == null) {
            stringResource(R.string.visita_sin_ubicacion)
        } else {
            stringResource(R.string.visita_ubicacion, lat.toString(), lon.toString())
        }
    Text(
        text = texto,
        modifier = Modifier.testTag("visita_ubicacion"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** El formulario de registro al llegar al punto. */
@Composable
private fun Formulario(
    viewModel: DetalleVisitaViewModel,
    onGuardar: () -> Unit,
) {
    // The field text lives in the view model's mutable flows. Each keystroke writes back to value,
    // and the collected state redraws the field.
    val contacto by viewModel.contacto.collectAsState()
    val hallazgos by viewModel.hallazgos.collectAsState()
    val sugerencias by viewModel.sugerencias.collectAsState()
    val guardando by viewModel.guardando.collectAsState()
    val errorResId by viewModel.error.collectAsState()

    OutlinedTextField(
        value = contacto,
        onValueChange = { viewModel.contacto.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp).testTag("visita_contacto"),
        label = { Text(stringResource(R.string.visita_contacto)) },
        singleLine = true,
    )
    OutlinedTextField(
        value = hallazgos,
        onValueChange = { viewModel.hallazgos.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("visita_hallazgos"),
        label = { Text(stringResource(R.string.visita_hallazgos)) },
        minLines = 3,
    )
    OutlinedTextField(
        value = sugerencias,
        onValueChange = { viewModel.sugerencias.value = it },
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp).testTag("visita_sugerencias"),
        label = { Text(stringResource(R.string.visita_sugerencias)) },
        minLines = 3,
    )
    // Errors from both registering and cancelling arrive through this same flow.
    errorResId?.let {
        Text(
            stringResource(it),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
    // Save is enabled only when nothing is being saved and AgendaVisitas.puedeGuardar accepts the
    // contact and findings; sugerencias plays no part in it. onGuardar is the permission-aware
    // guardar lambda.
    Button(
        onClick = onGuardar,
        modifier = Modifier.padding(vertical = 16.dp).testTag("visita_guardar"),
        enabled = !guardando && AgendaVisitas.puedeGuardar(contacto, hallazgos),
    ) { Text(stringResource(R.string.visita_guardar)) }
}

/** Una etiqueta y su valor del resultado. */
@Composable
private fun Dato(
    etiqueta: Int,
    valor: String,
) {
    // Each row is a small label above a larger value, spaced 12dp from the previous row.
    Column(modifier = Modifier.padding(top = 12.dp)) {
        Text(
            text = stringResource(etiqueta),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(text = valor, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Los videos de la visita: los subidos, los pendientes y la grabación. */
@Composable
private fun Videos(
    viewModel: DetalleVisitaViewModel,
    visita: DetalleVisitaDto,
) {
    val pendientes by viewModel.pendientes.collectAsState()
    // sinCamara is a local flag for the missing-camera warning and is not kept in the view model.
    var sinCamara by remember { mutableStateOf(false) }
    // The GrabarVideo contract's result is passed straight to viewModel.grabado.
    val grabar =
        rememberLauncherForActivityResult(GrabarVideo()) { viewModel.grabado(it) }

    // A null evidencias list is treated as no uploaded videos.
    val subidos = visita.evidencias ?: emptyList()
    // Only pending videos that have not failed count as in progress when admiteVideo decides. For
    // example, three pending videos with one FALLIDO give enCamino = 2.
    val enCamino = pendientes.count { it.etapa != EtapaVideo.FALLIDO }
    val admite = VideosVisita.admiteVideo(visita, enCamino, LocalDate.now())
    // With no uploaded videos, no pending ones and recording not allowed, the section returns
    // before drawing anything, title included.
    if (subidos.isEmpty() && pendientes.isEmpty() && !admite) return

    Titulo(R.string.videos_titulo)

    // Uploaded videos are numbered from 1 by their list position, and their length is formatted by
    // VideosVisita.duracion.
    subidos.forEachIndexed { indice, dto ->
        Text(
            text =
                stringResource(
                    R.string.video_subido,
                    indice + 1,
                    VideosVisita.duracion(dto.duracionSegundos),
                ),
            modifier = Modifier.padding(top = 4.dp).testTag("video_subido_${dto.id}"),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    // The when is used as an expression, so it must cover every EtapaVideo value, and a new stage
    // needs a branch here. SUBIDO shares the uploading text with SUBIENDO.
    pendientes.forEach { pendiente ->
        val texto =
            when (pendiente.etapa) {
                EtapaVideo.COMPRIMIENDO -> stringResource(R.string.video_comprimiendo)
                EtapaVideo.SUBIENDO,
                EtapaVideo.SUBIDO,
                -> stringResource(R.string.video_subiendo)

                EtapaVideo.ESPERANDO_RED -> stringResource(R.string.video_esperando)
                // A failed video's text embeds the reason that SubidaDeVideo.mensaje gives for its
                // motivo.
                EtapaVideo.FALLIDO ->
                    stringResource(
                        R.string.video_fallido,
                        stringResource(SubidaDeVideo.mensaje(pendiente.motivo)),
                    )
            }
        // Only failed videos use the error color; every other stage uses the muted color.
        val color =
            if (pendiente.etapa == EtapaVideo.FALLIDO) {
                MaterialTheme.colorScheme.error
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        Text(
            text = texto,
            modifier = Modifier.padding(top = 4.dp).testTag("video_pendiente_${pendiente.clave}"),
            color = color,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    if (admite) {
        // sinCamara is cleared first, so an earlier warning goes away on a new attempt.
        // nuevaGrabacion supplies the uri the camera app writes to. If no activity can take the
        // intent, grabado(false) is reported just as a failed recording would be, and the warning
        // is shown.
        OutlinedButton(
            onClick = {
                sinCamara = false
                try {
                    grabar.launch(viewModel.nuevaGrabacion().uri)
                } catch (e: ActivityNotFoundException) {
                    // Sin app de cámara: se avisa sin cerrar la app.
                    viewModel.grabado(false)
                    sinCamara = true
                }
            },
            modifier = Modifier.padding(top = 8.dp).testTag("visita_grabar_video"),
        ) { Text(stringResource(R.string.video_grabar)) }
    }

    if (sinCamara) {
        Text(
            text = stringResource(R.string.video_sin_camara),
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/** Recomendaciones para la visita, bajo demanda. */
@Composable
private fun Recomendaciones(viewModel: DetalleVisitaViewModel) {
    // Recommendations move through four states: not requested, loading, error and list.
    val estado by viewModel.recomendaciones.collectAsState()
    Titulo(R.string.recomendaciones_titulo)

    when (val r = estado) {
        is EstadoRecomendaciones.SinPedir -> {
            // Nothing is fetched until the seller taps this button; the Error branch retries with
            // the same pedirRecomendaciones call.
            OutlinedButton(
                onClick = viewModel::pedirRecomendaciones,
                modifier = Modifier.padding(top = 8.dp).testTag("visita_recomendaciones"),
            ) {
                Text(stringResource(R.string.recomendaciones_pedir))
            }
        }

        is EstadoRecomendaciones.Cargando -> {
            CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
        }

        is EstadoRecomendaciones.Error -> {
            Text(
                text = stringResource(r.mensajeResId),
                modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
            TextButton(onClick = viewModel::pedirRecomendaciones) {
                Text(stringResource(R.string.catalogo_reintentar))
            }
        }

        is EstadoRecomendaciones.Lista -> {
            // An empty result shows an explicit message instead of leaving the section blank.
            if (r.recomendaciones.isEmpty()) {
                Text(
                    text = stringResource(R.string.recomendaciones_vacias),
                    modifier = Modifier.padding(top = 8.dp).testTag("recomendaciones_vacias"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                r.recomendaciones.forEach { Recomendacion(it) }
            }
        }
    }
}

/** Una recomendación con su motivo en lenguaje del negocio. */
@Composable
private fun Recomendacion(recomendacion: RecomendacionDto) {
    // The card's test tag uses productoId, so each recommendation can be found individually.
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .testTag("recomendacion_${recomendacion.productoId}"),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = recomendacion.nombre,
                style = MaterialTheme.typography.titleMedium,
            )
            // The secondary line is formatted with reference, category and available units, in
            // that order.
            Text(
                text =
                    stringResource(
                        R.string.recomendacion_datos,
                        recomendacion.referencia,
                        recomendacion.categoria,
                        recomendacion.disponibles,
                    ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Only the exact value "alternativo" is treated as an alternative, which names the
            // product it replaces. Any other tipo is shown as complementary.
            val tipo =
                if (recomendacion.tipo == "alternativo") {
                    stringResource(R.string.recomendacion_alternativa, recomendacion.reemplazaA?.nombre ?: "")
                } else {
                    stringResource(R.string.recomendacion_complementaria)
                }
            Text(
                text = tipo,
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            // Each reason code is mapped to a label by RecomendacionesVisita.motivoResId, with the
            // explanation appended after a colon.
            recomendacion.motivos.forEach { motivo: MotivoDto ->
                Text(
                    text = "${stringResource(RecomendacionesVisita.motivoResId(motivo.codigo))}: ${motivo.explicacion}",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Un subtítulo de una sección del detalle. */
@Composable
private fun Titulo(texto: Int) {
    // The 24dp top padding separates each section from the one before it.
    Text(
        text = stringResource(texto),
        modifier = Modifier.padding(top = 24.dp),
        style = MaterialTheme.typography.titleMedium,
    )
}
