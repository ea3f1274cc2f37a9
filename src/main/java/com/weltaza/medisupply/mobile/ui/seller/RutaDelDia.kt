/*
 * Helpers for the day's route: a Google Maps directions link built from stop coordinates, decoding
 * of an encoded polyline into latitude and longitude pairs, and display text for durations and
 * distances.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.ParadaDto
import java.net.URLEncoder
import java.util.Locale

/** Utilidades para mostrar y abrir la ruta del día. */
object RutaDelDia {

    /** Máximo de puntos con posición que se incluyen en el enlace de Google Maps. */
    const val PARADAS_EN_GOOGLE_MAPS = 11

    /**
     * Enlace de Google Maps con origen, destino y —entre ellos— las paradas
     * intermedias como waypoints; null si la ruta no tiene paradas con posición.
     */
    fun enlaceGoogleMaps(paradas: List<ParadaDto>): String? {
        // Stops missing a coordinate are dropped before the cap, so up to 11 stops that have a
        // position are kept.
        val puntos = paradas.mapNotNull { parada ->
            if (parada.latitud != null && parada.longitud != null) "${parada.latitud},${parada.longitud}" else null
        }.take(PARADAS_EN_GOOGLE_MAPS)
        if (puntos.isEmpty()) return null
        val enlace = StringBuilder("https://www.google.com/maps/dir/?api=1")
        // With one point only destination is set. With two, origin and destination are set. With
        // three or more, the middle points also go into waypoints.
        if (puntos.size > 1) {
            enlace.append("&origin=").append(codificar(puntos.first()))
        }
        enlace.append("&destination=").append(codificar(puntos.last()))
        if (puntos.size > 2) {
            enlace.append("&waypoints=")
                .append(codificar(puntos.subList(1, puntos.size - 1).joinToString("|")))
        }
        return enlace.append("&travelmode=driving").toString()
    }

    private fun codificar(texto: String): String = URLEncoder.encode(texto, "UTF-8")

    /** Decodifica una polilínea codificada en pares (latitud, longitud). */
    fun decodificar(polilinea: String): List<Pair<Double, Double>> {
        val puntos = mutableListOf<Pair<Double, Double>>()
        var i = 0

        // Lee un valor: grupos de 5 bits desplazados en 63, con el bit 0x20 como continuación.
        fun siguiente(): Int {
            var valor = 0
            var desplazamiento = 0
            var grupo: Int
            do {
                grupo = polilinea[i++].code - 63
                valor = valor or ((grupo and 0x1f) shl desplazamiento)
                desplazamiento += 5
            } while (grupo >= 32)
            // The low bit carries the sign. For example, '@' (64) gives group 1, which is odd, so
            // the result is (0).inv() = -1. 'A' gives 2, so the result is 1.
            return if ((valor and 1) != 0) (valor shr 1).inv() else valor shr 1
        }

        var latitud = 0
        var longitud = 0
        while (i < polilinea.length) {
            latitud += siguiente()
            longitud += siguiente()
            // Each value is a delta from the previous point, so it is summed here and scaled by
            // 1e-5. A delta of -1 becomes -0.00001 degrees.
            puntos.add((latitud / 100000.0) to (longitud / 100000.0))
        }
        return puntos
    }

    /**
     * For example, 45 gives "45 min", 120 gives "2 h" and 125 gives "2 h 5 min".
     */
    fun duracion(minutos: Int): String = when {
        minutos < 60 -> "$minutos min"
        minutos % 60 == 0 -> "${minutos / 60} h"
        else -> "${minutos / 60} h ${minutos % 60} min"
    }

    /**
     * From 1000 m up it shows km with one decimal and the locale's separator, so 1530 gives "1,5
     * km" for Spanish.
     */
    fun distancia(metros: Int, idioma: Locale): String =
        if (metros < 1000) "$metros m" else String.format(idioma, "%.1f km", metros / 1000.0)
}
