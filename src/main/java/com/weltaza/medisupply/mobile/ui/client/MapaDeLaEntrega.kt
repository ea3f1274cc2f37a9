/*
 * Shows a Google map with a destination marker and a truck marker at the vehicle's last reported
 * position. Availability is decided once, from the key and the Play services check. The early
 * return emits nothing when that fails or when EntregasCliente.conMapa rejects the tracking data.
 * Once the map has loaded, the camera moves to bounds that contain both points.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.rememberCameraPositionState
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto

/**
 * Mapa de la entrega: la ubicación del camión y el destino, con la cámara ajustada para que se vean ambos.
 * No se muestra si no hay clave de mapas, si faltan los servicios de Google Play o si la entrega no tiene mapa.
 */
@Composable
fun MapaDeLaEntrega(seguimiento: SeguimientoEntregaDto, modifier: Modifier = Modifier) {
    val contexto = LocalContext.current
    val clave = "YOUR_MAPS_API_KEY"
    val disponible =
        remember {
            clave.isNotBlank() &&
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(contexto) == ConnectionResult.SUCCESS
        }
    if (!disponible || !EntregasCliente.conMapa(seguimiento)) return

    // checkNotNull and !! throw if the vehicle, its position or the destination coordinates are
    // null, so these lines rely on the conMapa check above.
    val vehiculo = checkNotNull(seguimiento.vehiculo)
    val ubicacionVehiculo = checkNotNull(vehiculo.posicion)
    val posicionCamion = LatLng(ubicacionVehiculo.latitud, ubicacionVehiculo.longitud)
    val posicionDestino = LatLng(seguimiento.destino.latitud!!, seguimiento.destino.longitud!!)

    val estadoCamara = rememberCameraPositionState()
    val tituloCamion = stringResource(R.string.entrega_camion, vehiculo.placa)
    // The lambda is keyed on both positions, so a new truck position yields a new lambda; the
    // bounds enclose both points with 96 pixels of padding on each side.
    val ajustarCamara = remember(estadoCamara, posicionCamion, posicionDestino) {
        { estadoCamara.move(
            CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.builder().include(posicionCamion).include(posicionDestino).build(),
                96,
            ),
        ) }
    }

    // The camera move waits for onMapLoaded because newLatLngBounds with padding needs the map to
    // have been laid out first.
    GoogleMap(modifier = modifier, cameraPositionState = estadoCamara, onMapLoaded = ajustarCamara) {
        // The destination marker state is remembered per seguimiento.id, so it is recreated only
        // when the delivery changes.
        Marker(
            state = remember(seguimiento.id) { MarkerState(posicionDestino) },
            title = seguimiento.destino.cliente,
            snippet = seguimiento.destino.direccion,
        )
        // El marcador del camión se vuelve a dibujar cuando cambia la fecha de su posición.
        MarkerComposable(
            ubicacionVehiculo.fecha,
            state = remember(ubicacionVehiculo.fecha) { MarkerState(posicionCamion) },
            title = tituloCamion,
        ) {
            Icon(
                imageVector = Icons.Filled.LocalShipping,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
            )
        }
    }
}
