/*
 * One row of the seller's visit agenda: the client's name over the visit's status label, date and
 * hours. Tapping the row calls onClick.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.VisitaDto

/** Fila de la agenda: cliente, estado, fecha y horas de la visita. */
@Composable
fun VisitaItem(visita: VisitaDto, onClick: () -> Unit, modifier: Modifier = Modifier) {
    ListItem(
        headlineContent = { Text(visita.cliente) },
        supportingContent = {
            Text(
                stringResource(
                    R.string.visita_fecha_hora,
                    stringResource(AgendaVisitas.estadoResId(visita.estadoCodigo)),
                    visita.fecha,
                    visita.horaInicio,
                    visita.horaFin,
                ),
            )
        },
        modifier = modifier.clickable(onClick = onClick).testTag("visita_${visita.id}"),
    )
}
