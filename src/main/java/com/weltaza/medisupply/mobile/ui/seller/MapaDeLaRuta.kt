/*
 * Stops without coordinates are dropped first. The rest become LatLng points, which set the camera
 * framing and place each numbered marker. The drawn path uses the decoded polyline when the route
 * has one. The decoded path and each marker's state are remembered across recompositions, keyed on
 * the route and on the stop id.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MarkerComposable
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.weltaza.medisupply.mobile.data.models.ParadaDto
import com.weltaza.medisupply.mobile.data.models.RutaDto

/**
 * Mapa con el trazo de la ruta y sus paradas numeradas según `orden`. Si la ruta trae
 * polilínea se dibuja decodificada; si no, la recta entre paradas. La cámara encuadra
 * las paradas al cargar el mapa.
 *
 * No muestra nada sin clave de Maps, sin Play Services o sin paradas con coordenadas.
 */
@Composable
fun MapaDeLaRuta(ruta: RutaDto, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Held in remember, so Play Services is checked once while this stays in the composition and
    // is not checked again on recomposition.
    val disponible = remember {
        "YOUR_MAPS_API_KEY".isNotBlank() &&
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    }
    if (!disponible) return

    // A stop needs both coordinates to be kept, which is why the !! below cannot throw.
    val paradas = ruta.paradas.filter { it.latitud != null && it.longitud != null }
    if (paradas.isEmpty()) return

    // puntos keeps the order of paradas, so puntos[indice] in the marker loop matches its stop.
    val puntos = paradas.map { LatLng(it.latitud!!, it.longitud!!) }
    // Decoded pairs are split into (lat, lng); a new ruta decodes again.
    val trazo = remember(ruta) {
        ruta.polilinea?.let { RutaDelDia.decodificar(it).map { (lat, lng) -> LatLng(lat, lng) } }
            ?: puntos
    }
    val camara = rememberCameraPositionState()
    val color = MaterialTheme.colorScheme.primary

    GoogleMap(
        modifier = modifier,
        cameraPositionState = camara,
        onMapLoaded = {
            // Una sola parada se centra con zoom fijo; varias se encuadran juntas.
            val update = if (puntos.size == 1) {
                CameraUpdateFactory.newLatLngZoom(puntos.first(), 15f)
            } else {
                val bounds = LatLngBounds.builder()
                puntos.forEach(bounds::include)
                // 96 is the padding, in pixels, kept between the stops and the map edges.
                CameraUpdateFactory.newLatLngBounds(bounds.build(), 96)
            }
            camara.move(update)
        },
    ) {
        Polyline(points = trazo, color = color, width = 12f)
        paradas.forEachIndexed { indice, parada ->
            // Un estado por parada, recordado según su id.
            val estado = remember(parada.id) { MarkerState(position = puntos[indice]) }
            // parada.orden is passed as a key, so the marker's number is drawn again when the
            // order changes.
            MarkerComposable(
                parada.orden,
                state = estado,
                title = "${parada.orden}. ${parada.cliente}",
                snippet = "${parada.horaInicio} - ${parada.horaFin}",
            ) {
                NumeroDeParada(parada.orden)
            }
        }
    }
}
