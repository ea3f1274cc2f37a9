/*
 * A VideosDeVisita that records nothing: asking for a recording throws, queued videos are dropped,
 * and the pending list is always empty.
 */
package com.weltaza.medisupply.mobile.ui.seller

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** Para las pantallas que no graban. */
object SinVideos : VideosDeVisita {
    override fun nuevaGrabacion(): Grabacion = error("esta pantalla no graba")

    override fun encolar(visitaId: Int, grabacion: Grabacion) = Unit

    override fun pendientes(visitaId: Int): Flow<List<VideoPendiente>> = flowOf(emptyList())
}
