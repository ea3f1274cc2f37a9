/*
 * Covers the seller's day route screen and the pure helpers behind it. The UI test signs in, opens
 * today's route and checks each stop's text, the lateness warning and the summary. It then checks
 * the maps link sent as a VIEW intent and moves between days with the arrows and the date picker,
 * matching each step against the last request the backend logged. The second test calls the link,
 * duration and distance helpers directly on built stop lists.
 */
package com.weltaza.medisupply.mobile

import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.weltaza.medisupply.mobile.data.models.ParadaDto
import com.weltaza.medisupply.mobile.ui.seller.RutaDelDia
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RutaDelDiaTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun muestraLaRutaDelDiaCambiaDeDiaYLaAbreEnGoogleMaps() {
        // Read before the screen loads, so the expected ?fecha= matches the date the app asks for
        // on its first load.
        val hoy = LocalDate.now()
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.onNodeWithTag("tab_visitas").performClick()
        compose.esperarTag("ver_ruta")
        compose.onNodeWithTag("ver_ruta").performClick()
        compose.esperarTag("parada_4")
        compose.onNodeWithTag("parada_2").assertTextContains("Clínica del Norte").assertTextContains("Pendiente · 09:30–10:30")
        // Sin coordenadas, la parada 4 no tiene tramo ni entra en el enlace.
        compose.onNodeWithTag("parada_4").assertTextContains(compose.activity.getString(R.string.visita_sin_ubicacion))
        // De la Clínica del Norte (termina 10:30) a la Farmacia (empieza 10:30) no se alcanza.
        compose.onNode(hasText("No alcanzas a llegar a tiempo: faltan 33 min.") and hasAnyAncestor(hasTestTag("aviso_3"))).assertExists()
        // Only the stop that cannot be reached in time carries a warning; stop 2 has none.
        assertTrue(compose.onAllNodesWithTag("aviso_2").fetchSemanticsNodes().isEmpty())
        // Summary is visit count, total travel time and a distance in Spanish notation, so the
        // decimal separator is a comma.
        compose.onNodeWithTag("ruta_resumen").assertTextContains("4 visitas · 57 min · 27,", substring = true)
        // The route is requested with the date in ISO form (yyyy-MM-dd), and it must be the last
        // call made.
        assertEquals("GET /visitas/ruta?fecha=$hoy", entorno.backend.peticiones.last().toString())

        compose.onNodeWithTag("ruta_google_maps").performClick()
        val abierto = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, abierto.action)
        // The first located stop is the origin and the last is the destination, with the one stop
        // between as a waypoint; commas are URL-encoded as %2C, and stop 4 is absent.
        assertEquals(
            "https://www.google.com/maps/dir/?api=1&origin=4.6031%2C-74.0753&destination=4.583%2C-74.129" +
                "&waypoints=4.703%2C-74.0452&travelmode=driving",
            abierto.dataString,
        )

        // The next day has a single stop, and the summary uses the singular "visita".
        compose.onNodeWithTag("ruta_dia_siguiente").performClick()
        compose.esperarTag("parada_7")
        compose.onNodeWithTag("ruta_resumen").assertTextContains("1 visita")
        // Two taps back from tomorrow land on yesterday, whose stop is 6.
        compose.onNodeWithTag("ruta_dia_anterior").performClick()
        compose.onNodeWithTag("ruta_dia_anterior").performClick()
        compose.esperarTag("parada_6")

        // Con el calendario, un día sin visitas del mismo mes.
        val ayer = hoy.minusDays(1)
        // Picks day 5 when yesterday is past the 10th, else day 25, so the day stays in the month
        // the picker shows and never equals yesterday or today; e.g. yesterday on the 14th gives
        // the 5th, on the 3rd gives the 25th.
        val libre = ayer.withDayOfMonth(if (ayer.dayOfMonth > 10) 5 else 25)
        compose.onNodeWithTag("ruta_fecha").performClick()
        // Calendar cells are matched by their full Spanish date text, such as "miércoles, 16 de
        // diciembre de 2026".
        compose.onNode(hasText(libre.format(DateTimeFormatter.ofPattern("EEEE, d 'de' MMMM 'de' yyyy", Locale("es"))), substring = true))
            .performClick()
        // Restricting to a node inside a dialog keeps this from matching any other "accept" text
        // on screen.
        compose.onNode(hasText(compose.activity.getString(R.string.aceptar)) and hasAnyAncestor(isDialog())).performClick()
        val vacia = compose.activity.getString(R.string.ruta_vacia)
        compose.esperarTexto(vacia)
        assertEquals("GET /visitas/ruta?fecha=$libre", entorno.backend.peticiones.last().toString())
    }

    @Test
    fun elEnlaceLlevaLasPrimerasOnceParadasUbicadas() {
        // Stop i gets id and client i, and coordinates (i, -i) only when located.
        fun parada(i: Int, ubicada: Boolean = true) = ParadaDto(
            i, i, "C$i", "2025-03-10", "08:00", "09:00", "agendada", "Agendada", i,
            latitud = if (ubicada) i.toDouble() else null, longitud = if (ubicada) -i.toDouble() else null,
        )
        // Fourteen stops: stop 0 has no coordinates, and stops 1 to 13 have them.
        val paradas = listOf(parada(0, ubicada = false)) + (1..13).map { parada(it) }
        val enlace = RutaDelDia.enlaceGoogleMaps(paradas)!!
        // Unlocated stop 0 is skipped, so the origin is stop 1; with eleven located stops kept,
        // the destination is stop 11 and stops 12 and 13 are dropped.
        assertTrue(enlace, enlace.contains("&origin=1.0%2C-1.0&destination=11.0%2C-11.0&waypoints="))
        // Eleven kept stops minus origin and destination leave 9 waypoints, joined by %7C (an
        // encoded "|").
        assertEquals(9, enlace.substringAfter("waypoints=").substringBefore("&").split("%7C").size)
        // With a single located stop, the link has no origin, only that stop as destination, and
        // no waypoints.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=5.0%2C-5.0&travelmode=driving",
            RutaDelDia.enlaceGoogleMaps(listOf(parada(5), parada(6, ubicada = false))))
        // With no located stop, no link is built.
        assertNull(RutaDelDia.enlaceGoogleMaps(listOf(parada(0, ubicada = false))))
        // Minutes are shown as "N min" under an hour, whole hours as "N h", and otherwise "N h M
        // min".
        assertEquals(listOf("45 min", "2 h", "2 h 5 min"), listOf(45, 120, 125).map(RutaDelDia::duracion))
        // 1530 m is shown in kilometres with one decimal and a Spanish comma; 999 m stays in
        // metres.
        assertEquals("1,5 km", RutaDelDia.distancia(1530, Locale("es")))
        assertEquals("999 m", RutaDelDia.distancia(999, Locale("es")))
    }
}
