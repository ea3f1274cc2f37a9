package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import java.time.LocalDate

/**
 * Formato y límites de la evidencia en video de una visita.
 */
object VideosVisita {

    /** Duración máxima de un clip, en segundos. */
    const val DURACION_MAXIMA_SEGUNDOS = 120

    /** Tamaño máximo de un clip: 10 MB. */
    const val TAMANO_MAXIMO_BYTES = 10L * 1024 * 1024

    /** Tasa de bits del video, en bits por segundo. */
    const val BITRATE_VIDEO = 500_000

    /** Cupo de evidencias por visita. */
    const val EVIDENCIAS_POR_VISITA = 5

    /**
     * ¿La visita acepta una evidencia más? No si está cancelada o reprogramada,
     * ni si su fecha es posterior a [hoy]. Los pendientes cuentan contra el cupo.
     */
    fun admiteVideo(
        visita: DetalleVisitaDto,
        pendientes: Int,
        hoy: LocalDate,
    ): Boolean = visita.estadoCodigo !in setOf("cancelada", "reprogramada") &&
        !LocalDate.parse(visita.fecha).isAfter(hoy) &&
        (visita.evidencias?.size ?: 0) + pendientes < EVIDENCIAS_POR_VISITA

    /** "m:ss". */
    fun duracion(segundos: Int): String = "%d:%02d".format(segundos / 60, segundos % 60)
}
