/*
 * Checks the seller's visit agenda: the list shows today's visit, and the scheduling form blocks
 * past dates. A server rejection keeps the form open for a retry. The test picks a client, an hour
 * and a date through dropdowns and the date picker. It forces one 400 on POST, then checks that
 * the retried visit appears in the list and that the request body carried the chosen hour and
 * client.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitaAgendaTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** El día como lo nombra la celda del calendario ("miércoles, 16 de diciembre de 2026"). */
    private fun dia(fecha: LocalDate) =
        hasText(fecha.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy", Locale("es"))), substring = true)

    @Test
    fun muestraLaAgendaYAgendaUnaVisitaSinDejarElegirElPasado() {
        val hoy = LocalDate.now()
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.onNodeWithTag("tab_visitas").performClick()
        compose.esperarTag("visita_2")
        // Visit rows show state, ISO date and the start and end hours.
        compose.onNodeWithTag("visita_2").assertTextContains("Clínica del Norte")
            .assertTextContains("Pendiente · $hoy, de 09:30 a 10:30")

        compose.onNodeWithTag("agendar_visita").performClick()
        compose.esperarTag("visita_cliente_abrir")
        compose.onNodeWithTag("visita_cliente_abrir").performClick()
        compose.onNodeWithText("Droguería El Éxito").performClick()
        compose.onNodeWithTag("visita_hora_abrir").performClick()
        // The hour list is long, so 07:30 is scrolled to before tapping.
        compose.onNodeWithText("07:30").performScrollTo().performClick()

        compose.onNodeWithTag("visita_fecha_abrir").performClick()
        // El mes anterior entero está en el pasado: ninguno de sus días se puede elegir.
        compose.onNodeWithContentDescription("Cambiar al mes anterior").performClick()
        // Any day of last month, here the same day number, must be disabled.
        compose.onNode(dia(hoy.minusMonths(1))).assertIsNotEnabled()
        compose.onNodeWithContentDescription("Cambiar al mes siguiente").performClick()
        compose.onNode(dia(hoy)).performClick()
        compose.onNode(hasText(compose.activity.getString(R.string.ok)) and hasAnyAncestor(isDialog())).performClick()
        // The chosen date is shown in ISO form in the field.
        compose.onNodeWithTag("visita_fecha").assertTextContains(hoy.toString())

        // Un rechazo del servidor se muestra y el formulario sigue ahí para reintentar.
        entorno.backend.averia = { if (it.metodo == "POST") 400 else null }
        compose.onNodeWithTag("visita_ok").performClick()
        compose.esperarTag("visita_error")
        // A 400 on the create call shows the invalid-data message.
        compose.onNodeWithTag("visita_error").assertTextContains(compose.activity.getString(R.string.visita_datos_invalidos))
        entorno.backend.averia = null
        compose.onNodeWithTag("visita_ok").performClick()
        // The retried POST adds the visit with id 11 to the list.
        compose.esperarTag("visita_11")
        compose.onNodeWithTag("visita_11").assertTextContains("Droguería El Éxito")
            .assertTextContains("Agendada · $hoy, de 07:30 a 08:30")
        val cuerpo = entorno.backend.peticiones.last { it.metodo == "POST" }.texto
        // The picked client is sent by id (5), and the hour as "HH:mm".
        assertTrue(cuerpo, cuerpo.contains("\"horaInicio\":\"07:30\"") && cuerpo.contains("\"clienteId\":5"))
    }
}
