/*
 * Covers the visit detail screen: recording a result with and without the device location, then
 * starting an order and cancelling the visit. A shared helper fills the contact and findings
 * fields, and checks that a one-letter contact keeps the save button disabled. The location tests
 * grant or deny the permission and read the body of the last result request. The last test checks
 * the order form opened from the visit, and that cancelling removes both the cancel and order
 * actions.
 */
package com.weltaza.medisupply.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VisitaDetalleTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Signs in as the seller, opens the visits tab and then the given visit; waiting for the state
     * tag means the detail has loaded.
     */
    private fun abrirVisita(id: Int) {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.onNodeWithTag("tab_visitas").performClick()
        compose.esperarTag("visita_$id")
        compose.onNodeWithTag("visita_$id").performClick()
        compose.esperarTag("visita_estado")
    }

    private fun llenarYGuardar() {
        compose.onNodeWithTag("visita_contacto").performScrollTo().performTextInput("A")
        compose.onNodeWithTag("visita_hallazgos").performScrollTo().performTextInput("Falta alcohol")
        // Un contacto de una sola letra no basta.
        compose.onNodeWithTag("visita_guardar").performScrollTo().assertIsNotEnabled()
        // Appended to the "A" already typed, this makes the contact "Ana Ruiz".
        compose.onNodeWithTag("visita_contacto").performScrollTo().performTextInput("na Ruiz")
        compose.onNodeWithTag("visita_guardar").performScrollTo().assertIsEnabled().performClick()
    }

    /**
     * Body of the last request to the visit's result endpoint.
     */
    private fun cuerpoDelResultado(id: Int) =
        entorno.backend.peticiones.last { it.ruta == "/visitas/$id/resultado" }.texto

    @Test
    fun registraElResultadoConLaUbicacionDelDispositivo() {
        // Granted up front, so saving reads the location without a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        abrirVisita(2)
        // El GPS del LocationManager de la pantalla: el del contexto localizado que provee MainActivity.
        val nodo = compose.onNodeWithTag("visita_estado").fetchSemanticsNode().layoutInfo
        // getCompositionLocalMap is called by reflection on the node's layout info, and
        // LocalContext is read from the result.
        val contexto = (nodo.javaClass.getMethod("getCompositionLocalMap").invoke(nodo) as CompositionLocalMap)[LocalContext]
        val gps = shadowOf(contexto.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A last known fix stamped with the current time, so the app has a recent position to
        // read.
        gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 4.703; longitude = -74.0452; time = System.currentTimeMillis()
        })
        llenarYGuardar()
        compose.esperarTag("visita_ubicacion")
        compose.onNodeWithTag("visita_ubicacion").assertTextContains("Ubicación: 4.703, -74.0452")
        compose.onNodeWithTag("visita_estado").assertTextContains("Realizada", substring = true)
        val cuerpo = cuerpoDelResultado(2)
        // The result body carries the full contact and the latitude given to the GPS shadow.
        assertTrue(cuerpo, cuerpo.contains("\"contacto\":\"Ana Ruiz\"") && cuerpo.contains("\"latitud\":4.703"))
    }

    @Test
    fun registraSinUbicacionSiSeNiegaElPermiso() {
        // No permission is granted here, so saving makes the app ask for it.
        abrirVisita(3)
        llenarYGuardar()
        compose.waitForIdle()
        val pedido = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in pedido.requestedPermissions)
        // Every requested permission is answered as denied, on the UI thread, through the
        // activity's result callback.
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(
                pedido.requestCode, pedido.requestedPermissions,
                IntArray(pedido.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
        compose.esperarTag("visita_ubicacion")
        compose.onNodeWithTag("visita_ubicacion").assertTextContains(compose.activity.getString(R.string.visita_sin_ubicacion))
        // With the permission denied, the body has no latitude at all.
        assertFalse(cuerpoDelResultado(3).contains("latitud\":"))
    }

    @Test
    fun iniciaUnPedidoDesdeLaVisitaYLaCancela() {
        abrirVisita(3)
        compose.onNodeWithTag("visita_crear_pedido").performClick()
        compose.esperarTag("pedido_visita")
        // An order started from a visit has its client filled in and locked.
        compose.onNodeWithTag("pedido_cliente").assertTextContains("Farmacia La Esperanza").assertIsNotEnabled()
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.esperarTag("visita_cancelar_visita")
        compose.onNodeWithTag("visita_cancelar_visita").performScrollTo().performClick()
        compose.onNodeWithTag("visita_cancelar_confirmar").performClick()
        // The cancel button disappearing shows the cancellation has been applied.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("visita_cancelar_visita").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("visita_estado").assertTextContains("Cancelada", substring = true)
        // Cancelling must be the last request sent.
        assertEquals("POST /visitas/3/cancelar", entorno.backend.peticiones.last().toString())
        // Cancelada, ya no admite pedido.
        assertTrue(compose.onAllNodesWithTag("visita_crear_pedido").fetchSemanticsNodes().isEmpty())
    }
}
