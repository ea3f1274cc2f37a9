/*
 * Checks EntregasCliente directly against the Entorno backend with user 2's session: conMapa is
 * true only while the destination client has a latitude, and entregas() turns a 500 into
 * error_server and an unreachable backend into error_network.
 */
package com.weltaza.medisupply.mobile

import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.client.EstadoEntregas
import com.weltaza.medisupply.mobile.ui.client.EstadoSeguimiento
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las reglas de EntregasCliente contra el backend de prueba: mapa y fallas que la UI no alcanza. */
@RunWith(RobolectricTestRunner::class)
class EntregasClienteTest {
    @get:Rule val entorno = Entorno()

    private fun entregas() = EntregasCliente(entorno.api(2).entregasApiService) // compras@sanrafael.test

    @Test
    fun mapaSoloConDestinoUbicadoYFallasDelServidorYDeLaRed() = runBlocking {
        val cliente = entregas()
        // Each call fetches the tracking again, so a change to a backend record shows up on the
        // next call; the cast fails the test if the result is not Listo.
        val seguimiento = { (runBlocking { cliente.seguimiento(1) } as EstadoSeguimiento.Listo).seguimiento }
        assertTrue(EntregasCliente.conMapa(seguimiento()))
        entorno.backend.estado.clientes.first { it.id == 1 }.latitud = null
        assertFalse(EntregasCliente.conMapa(seguimiento()))

        entorno.backend.averia = { 500 }
        assertEquals(EstadoEntregas.Error(R.string.error_server), cliente.entregas())
        // Once the backend is closed no server answers, which must come back as the network error.
        entorno.backend.close()
        assertEquals(EstadoEntregas.Error(R.string.error_network), cliente.entregas())
    }
}
