/*
 * Calls the visit agenda logic directly against the test backend, with no UI. A helper signs in
 * seller 1 by storing a session both in the backend and in TokenManager, then builds the agenda on
 * the real ApiClient. One test maps each server rejection, a forced 500 and a closed backend to
 * message resources. The other checks the pure checks behind the save and schedule buttons and the
 * fallback for an unknown state.
 */
package com.weltaza.medisupply.mobile

import androidx.test.core.app.ApplicationProvider
import com.weltaza.medisupply.mobile.data.local.TokenManager
import com.weltaza.medisupply.mobile.data.network.ApiClient
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.EstadoAgenda
import com.weltaza.medisupply.mobile.ui.seller.EstadoVisita
import com.weltaza.medisupply.mobile.ui.seller.ResultadoVisita
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisitaReglasTest {
    @get:Rule val entorno = Entorno()

    /** La agenda de la app contra el backend de prueba, con la sesión del vendedor 1. */
    private fun agenda(): AgendaVisitas {
        // The backend maps session token "sesion" to seller 1; the same token is saved in
        // TokenManager so ApiClient sends it on each call.
        entorno.backend.estado.sesiones["sesion"] = 1
        val tokens = TokenManager(ApplicationProvider.getApplicationContext()).apply { saveToken("sesion") }
        return AgendaVisitas(ApiClient(tokens).visitasApiService)
    }

    /**
     * Reads the message resource from any of the three error results; any other result fails the
     * test and shows it.
     */
    private fun error(r: Any) = when (r) {
        is ResultadoVisita.Error -> r.mensajeResId
        is EstadoVisita.Error -> r.mensajeResId
        is EstadoAgenda.Error -> r.mensajeResId
        else -> throw AssertionError("$r")
    }

    @Test
    fun cadaMotivoDelServidorLlevaASuMensaje() = runBlocking {
        val agenda = agenda()
        val hoy = LocalDate.now()
        // Scheduling for yesterday and giving an hour the server cannot read are told apart.
        assertEquals(R.string.visita_fecha_pasada, error(agenda.agendar(2, hoy.minusDays(1), "09:00")))
        assertEquals(R.string.visita_datos_invalidos, error(agenda.agendar(2, hoy, "9 en punto")))
        // Visit 7 is still in the future, so its result cannot be recorded yet.
        assertEquals(R.string.visita_futura, error(agenda.registrar(7, "Ana", "Todo bien", "", null)))
        assertEquals(R.string.visita_cerrada, error(agenda.cancelar(1)))
        // Visit 10 belongs to another seller; visit 99 does not exist.
        assertEquals(R.string.visita_ajena, error(agenda.detalle(10)))
        assertEquals(R.string.visita_no_encontrada, error(agenda.detalle(99)))
        // Every request now gets 500, which maps to the server error message.
        entorno.backend.averia = { 500 }
        assertEquals(R.string.error_server, error(agenda.visitas()))
        // With the backend closed, the call fails without a response and maps to the network
        // error.
        entorno.backend.close()
        assertEquals(R.string.error_network, error(agenda.detalle(2)))
    }

    @Test
    fun reglasDeLoQueLaPantallaOfrece() {
        val hoy = LocalDate.of(2025, 3, 10)
        // El contacto pide al menos dos letras sin contar espacios; los hallazgos, algo escrito.
        assertFalse(AgendaVisitas.puedeGuardar(" A ", "Falta alcohol"))
        assertTrue(AgendaVisitas.puedeGuardar(" Ana", "Falta alcohol"))
        assertFalse(AgendaVisitas.puedeGuardar("Ana", "   "))
        // Arguments are client, date, hour and today; a past date or a missing hour blocks
        // scheduling.
        assertFalse(AgendaVisitas.puedeAgendar(2, hoy.minusDays(1), "09:00", hoy))
        assertTrue(AgendaVisitas.puedeAgendar(2, hoy, "09:00", hoy))
        assertFalse(AgendaVisitas.puedeAgendar(2, hoy, null, hoy))
        // An unknown state code falls back to the pending label.
        assertEquals(R.string.estado_visita_pendiente, AgendaVisitas.estadoResId("desconocido"))
    }
}
