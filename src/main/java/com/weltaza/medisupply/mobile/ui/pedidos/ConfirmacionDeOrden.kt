/*
 * Builds the order confirmation dialog, with a summary of the cart lines, each line's unit price
 * and subtotal, a bold total, and the delivery date choice. ConfirmarOrden owns only a local flag
 * for whether the calendar is open. The chosen date belongs to the caller: it comes in as fecha
 * and goes back out through onFecha, so the dialog redraws from the new value. Calendario wraps
 * the Material 3 date picker, limits it to the deliverable range through CarritoCliente, and
 * converts between LocalDate and epoch milliseconds. FechaImposible is a separate warning whose
 * accept and cancel actions are left to the caller.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos

import java.time.LocalDate

/**
 * La orden lista para enviar: cuánto, cuánto sale, a qué precios y cuándo se
 * espera. «Lo antes posible» siempre es válido; «Escoger una fecha» abre el
 * calendario limitado entre la fecha más temprana y la máxima.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ConfirmarOrden(
    lineas: List<LineaCarrito>,
    masTemprana: LocalDate,
    maxima: LocalDate,
    fecha: LocalDate?,
    onFecha: (LocalDate?) -> Unit,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // The calendar flag stays local because opening or closing the picker never changes the order.
    // It goes back to false when a day is picked and when the picker is dismissed.
    var calendario by remember { mutableStateOf(false) }

    // Tapping outside the dialog or pressing back calls onCancelar, the same as the Cancel button.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(
                onClick = onConfirmar,
                modifier = Modifier.testTag("confirmar_orden"),
            ) { Text(stringResource(R.string.pedido_enviar)) }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) {
                Text(stringResource(R.string.boton_cancelar))
            }
        },
        title = { Text(stringResource(R.string.pedido_confirmar_titulo)) },
        text = {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .testTag("confirmar_resumen"),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (linea in lineas) {
                    Text(
                        linea.nombre,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Each line shows its quantity, unit price and subtotal in one formatted
                    // string. When CatalogoProductos.precio returns null for either amount, a dash
                    // takes its place.
                    Text(
                        stringResource(
                            R.string.pedido_linea_detalle,
                            linea.cantidad,
                            CatalogoProductos.precio(linea.precio, linea.monedaCodigo) ?: "—",
                            CatalogoProductos.precio(PedidosVendedor.subtotal(linea), linea.monedaCodigo) ?: "—",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                HorizontalDivider()
                // The total is formatted with the currency code of the first cart line. On an
                // empty list that code is null, and precio's result decides whether a dash is
                // shown.
                Text(
                    stringResource(
                        R.string.pedido_total,
                        CatalogoProductos.precio(PedidosVendedor.total(lineas), lineas.firstOrNull()?.monedaCodigo)
                            ?: "—",
                    ),
                    fontWeight = FontWeight.Bold,
                )
                // A null fecha means as soon as possible, and masTemprana is shown as the expected
                // date. Otherwise the picked date is shown. Both use LocalDate.toString, which
                // gives year-month-day ISO form.
                Text(
                    if (fecha == null) {
                        stringResource(R.string.pedido_entrega_lo_antes, masTemprana.toString())
                    } else {
                        stringResource(R.string.pedido_entrega_deseada, fecha.toString())
                    },
                    modifier = Modifier.testTag("confirmar_entrega"),
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        onClick = { calendario = true },
                        modifier = Modifier.testTag("escoger_fecha"),
                    ) { Text(stringResource(R.string.pedido_escoger_fecha)) }
                    // The reset button appears only once a date has been picked. onFecha(null)
                    // returns the order to as soon as possible, which hides this button again.
                    if (fecha != null) {
                        TextButton(
                            onClick = { onFecha(null) },
                            modifier = Modifier.testTag("lo_antes_posible"),
                        ) { Text(stringResource(R.string.pedido_lo_antes_posible)) }
                    }
                }
            }
        },
    )

    // The calendar opens on top of the confirmation dialog. It starts on the current choice, or on
    // masTemprana when there is none. A picked day is reported through onFecha before the calendar
    // closes.
    if (calendario) {
        Calendario(
            inicial = fecha ?: masTemprana,
            desde = masTemprana,
            hasta = maxima,
            onElegir = {
                onFecha(it)
                calendario = false
            },
            onCerrar = { calendario = false },
        )
    }
}

/**
 * El selector real de fechas, acotado al rango de entregables.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Calendario(
    inicial: LocalDate,
    desde: LocalDate,
    hasta: LocalDate,
    onElegir: (LocalDate) -> Unit,
    onCerrar: () -> Unit,
) {
    // Keyed on desde and hasta, so the same SelectableDates object survives recomposition and is
    // rebuilt only when the range changes.
    val escogibles =
        remember(desde, hasta) {
            object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    CarritoCliente.escogible(utcTimeMillis, desde, hasta)

                /**
                 * Years outside desde..hasta are greyed out in the year list. For example, a range
                 * from December to the next February enables both years, and
                 * CarritoCliente.escogible still filters the individual days.
                 */
                override fun isSelectableYear(year: Int): Boolean = year in desde.year..hasta.year
            }
        }

    // The picker state is created once and keeps the user's selection across recompositions.
    // Because of this, inicial is read only when the state is first created.
    val estado =
        rememberDatePickerState(
            initialSelectedDateMillis = CarritoCliente.milisegundos(inicial),
            selectableDates = escogibles,
        )

    // OK with no day selected acts like Cancel. Otherwise the selected milliseconds are turned
    // back into a LocalDate by CarritoCliente.dia before onElegir is called.
    DatePickerDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            TextButton(
                onClick = {
                    estado.selectedDateMillis?.let { onElegir(CarritoCliente.dia(it)) }
                        ?: onCerrar()
                },
                modifier = Modifier.testTag("fecha_ok"),
            ) { Text(stringResource(R.string.boton_ok)) }
        },
        dismissButton = {
            TextButton(onClick = onCerrar) {
                Text(stringResource(R.string.boton_cancelar))
            }
        },
    ) { DatePicker(state = estado) }
}

/**
 * Aviso de una fecha de entrega que el calendario no permitiría.
 */
@Composable
fun FechaImposible(
    fechaMasTemprana: String,
    onAceptar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // The earliest date arrives already formatted as text and is placed into the message string
    // unchanged. Tapping outside the dialog counts as cancel.
    AlertDialog(
        onDismissRequest = onCancelar,
        confirmButton = {
            Button(
                onClick = onAceptar,
                modifier = Modifier.testTag("aceptar_fecha"),
            ) { Text(stringResource(R.string.ir_a_fecha)) }
        },
        dismissButton = {
            TextButton(onClick = onCancelar) {
                Text(stringResource(R.string.boton_cancelar))
            }
        },
        title = { Text(stringResource(R.string.pedido_fecha_imposible_titulo)) },
        text = {
            Text(
                stringResource(R.string.pedido_fecha_imposible, fechaMasTemprana),
                modifier = Modifier.testTag("fecha_imposible"),
            )
        },
    )
}
