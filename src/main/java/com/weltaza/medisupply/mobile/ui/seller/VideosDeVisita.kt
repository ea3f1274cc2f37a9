package com.weltaza.medisupply.mobile.ui.seller

import kotlinx.coroutines.flow.Flow

/**
 * Puerta de la cola de videos de una visita, para la ficha, que necesita ver sus
 * pendientes reactivos y alimentar la cola sin conocer el almacenamiento.
 */
interface VideosDeVisita {

    /** Pendientes de la visita, vivos: cambia con la cola. */
    fun pendientes(visitaId: Int): Flow<List<VideoPendiente>>

    /** Archivo para grabar un clip. */
    fun nuevaGrabacion(): Grabacion

    /** Encola la [grabacion] para subirla a la visita. */
    fun encolar(visitaId: Int, grabacion: Grabacion)
}
