/*
 * Resolves the seller's position as an Ubicacion, or null whenever permission, an enabled provider
 * or a fix is lacking. actual checks concedida first and keeps the enabled GPS and network
 * providers. It returns the newest last-known fix if it is under two minutes old. Otherwise, from
 * API 30 on, it requests one current fix and waits at most five seconds for it.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ubicación del vendedor en el momento del registro. Cualquier fallo —sin permiso,
 * sin proveedor activo, sin señal— deja la visita sin punto; nadie queda retenido
 * esperando la ubicación.
 *
 * Se prefiere una posición conocida reciente; si no la hay, se pide la fijación actual.
 */
object UbicacionDispositivo {

    val PERMISOS = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Solo se acepta como reciente una posición de menos de dos minutos. */
    private const val RECIENTE_MS = 2 * 60 * 1000L

    /** Tope de espera para la fijación actual. */
    private const val ESPERA_MS = 5_000L

    /**
     * Either permission is enough, so coarse-only access still passes.
     */
    fun concedida(context: Context): Boolean =
        PERMISOS.any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    @SuppressLint("MissingPermission") // Los avisos solo recubren llamadas tras comprobarlo.
    suspend fun actual(context: Context): Ubicacion? {
        if (!concedida(context)) return null
        val gestor = context.getSystemService(LocationManager::class.java) ?: return null

        // A provider whose check throws counts as disabled. GPS stays ahead of network, so first()
        // below prefers it.
        val proveedores = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { gestor.isProviderEnabled(it) }.getOrDefault(false) }
        if (proveedores.isEmpty()) return null

        // Picks the newest fix across providers by timestamp; for example, GPS at t=100 s and
        // network at t=160 s gives network.
        val conocida = proveedores
            .mapNotNull { gestor.getLastKnownLocation(it) }
            .maxByOrNull { it.time }

        // Desde la API 30 se fija al instante; bajo ella se recurre a la última
        // posición conocida, o a null si el terminal nunca localizó nada.
        if (conocida != null && System.currentTimeMillis() - conocida.time < RECIENTE_MS) {
            // A fix 90 s old passes (90000 < 120000), while one 150 s old falls through to the
            // next step.
            return Ubicacion(conocida.latitude, conocida.longitude)
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below API 30 a stale fix is still returned rather than nothing.
            return conocida?.let { Ubicacion(it.latitude, it.longitude) }
        }

        // After 5000 ms the timeout cancels the coroutine, which fires the CancellationSignal and
        // gives null.
        return withTimeoutOrNull(ESPERA_MS) {
            suspendCancellableCoroutine { continuacion ->
                val cancelar = CancellationSignal()
                continuacion.invokeOnCancellation { cancelar.cancel() }
                gestor.getCurrentLocation(
                    proveedores.first(),
                    cancelar,
                    context.mainExecutor,
                ) { lugar ->
                    continuacion.resume(lugar?.let { Ubicacion(it.latitude, it.longitude) })
                }
            }
        }
    }
}
