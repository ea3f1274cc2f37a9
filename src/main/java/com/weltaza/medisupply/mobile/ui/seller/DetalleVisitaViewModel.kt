/*
 * Drives the visit detail screen: it loads the visit from the agenda, holds the form fields the
 * seller fills in, and sends a registration or a cancellation back to the agenda, publishing each
 * outcome as a state flow. Video evidence goes through the videos helper. nuevaGrabacion must come
 * before grabado, which then queues or discards the file. A collector started in init watches the
 * upload queue and refreshes the detail once per finished video.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Detalle de una visita y su registro.
 *
 * La grabación y el envío de videos se entregan a un [VideosDeVisita]. Al subir un
 * video se **refresca** el detalle de la visita. Si hay un [RecomendacionesVisita],
 * permite además pedir las recomendaciones de la visita.
 */
class DetalleVisitaViewModel(
    private val agenda: AgendaVisitas,
    private val id: Int,
    private val videos: VideosDeVisita = SinVideos,
    private val recomendador: RecomendacionesVisita? = null,
) : ViewModel() {
    /** Si el vendedor tiene disponible el diálogo de recomendaciones. */
    val recomienda: Boolean get() = recomendador != null

    private val _estado = MutableStateFlow<EstadoVisita>(EstadoVisita.Cargando)
    val estado: StateFlow<EstadoVisita> = _estado

    /**
     * These form fields are read only when registrar runs, so the values at that moment are what
     * the agenda receives.
     */
    val contacto = MutableStateFlow("")
    val hallazgos = MutableStateFlow("")
    val sugerencias = MutableStateFlow("")

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando

    /**
     * Holds the resource id from a failed save or cancel, and each new attempt clears it before
     * calling the agenda.
     */
    private val _error = MutableStateFlow<Int?>(null)
    val error: StateFlow<Int?> = _error

    /** Videos de la visita que aún no han terminado de subirse. */
    private val _pendientes = MutableStateFlow<List<VideoPendiente>>(emptyList())
    val pendientes: StateFlow<List<VideoPendiente>> = _pendientes

    /** Panel de recomendaciones de la visita, si está disponible. */
    private val _recomendaciones = MutableStateFlow<EstadoRecomendaciones>(EstadoRecomendaciones.SinPedir)
    val recomendaciones: StateFlow<EstadoRecomendaciones> = _recomendaciones

    /** Grabación activa entre que se abre la cámara y se obtiene el resultado. */
    private var grabando: Grabacion? = null

    init {
        cargar()
        // Refleja el avance de los envíos; al pasar uno a "subido" refresca el detalle.
        viewModelScope.launch {
            // Keys already seen as uploaded, so a video that stays in the SUBIDO stage across
            // several emissions triggers just one refresh, because add returns false for a
            // repeated key.
            val subidos = mutableSetOf<String>()
            videos.pendientes(id).collect { lista ->
                val recienSubidos = lista.filter { it.etapa == EtapaVideo.SUBIDO && subidos.add(it.clave) }
                _pendientes.value = lista.filterNot { it.etapa == EtapaVideo.SUBIDO }
                if (recienSubidos.isNotEmpty()) refrescar()
            }
        }
    }

    /**
     * Only a Listo result replaces the state, so a failed refresh keeps the detail already on
     * screen instead of showing an error or loading.
     */
    private fun refrescar() {
        viewModelScope.launch {
            (agenda.detalle(id) as? EstadoVisita.Listo)?.let { _estado.value = it }
        }
    }

    fun cargar() {
        viewModelScope.launch {
            _estado.value = EstadoVisita.Cargando
            _estado.value = agenda.detalle(id)
        }
    }

    /** Prepara el archivo donde la cámara grabará la evidencia. */
    fun nuevaGrabacion(): Grabacion = videos.nuevaGrabacion().also { grabando = it }

    /**
     * Cierra la grabación iniciada: si terminó y dejó un archivo con contenido, encola
     * el envío del video; si no, borra el archivo.
     */
    fun grabado(ok: Boolean) {
        // Without a preceding nuevaGrabacion there is nothing to close, and clearing grabando
        // makes a second call a no-op.
        val video = grabando ?: return
        grabando = null
        // A zero-length file counts as a failed recording and is deleted rather than queued.
        if (ok && video.archivo.length() > 0L) {
            videos.encolar(id, video)
        } else {
            video.archivo.delete()
        }
    }

    /** Pide las recomendaciones de la visita. */
    fun pedirRecomendaciones() {
        val recomendador = recomendador ?: return
        // Ignores repeated requests while one is still loading.
        if (_recomendaciones.value is EstadoRecomendaciones.Cargando) return
        viewModelScope.launch {
            _recomendaciones.value = EstadoRecomendaciones.Cargando
            _recomendaciones.value = recomendador.deVisita(id)
        }
    }

    fun registrar(ubicacion: suspend () -> Ubicacion?) {
        // Shared with cancelar, so while either runs, new save or cancel requests are ignored.
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            _error.value = null
            // The location is requested only after the flag is set, and a null result is passed to
            // the agenda as is.
            val ubi = ubicacion()
            when (
                val resultado =
                    agenda.registrar(id, contacto.value, hallazgos.value, sugerencias.value, ubi)
            ) {
                is ResultadoVisita.Guardada -> _estado.value = EstadoVisita.Listo(resultado.visita)
                is ResultadoVisita.Error -> _error.value = resultado.mensajeResId
            }
            // Reset after both outcomes so the seller can try again after an error.
            _guardando.value = false
        }
    }

    /** Cancela una visita programada. */
    fun cancelar() {
        if (_guardando.value) return
        viewModelScope.launch {
            _guardando.value = true
            _error.value = null
            when (val resultado = agenda.cancelar(id)) {
                is ResultadoVisita.Guardada -> _estado.value = EstadoVisita.Listo(resultado.visita)
                is ResultadoVisita.Error -> _error.value = resultado.mensajeResId
            }
            _guardando.value = false
        }
    }
}
