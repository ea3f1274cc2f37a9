/*
 * Holds the chosen day and the load state of that day's route for the screen. elegir and moverDias
 * store the new date first and then call cargar, because cargar reads the date from _fecha when it
 * runs.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Estado de la ruta del día: la fecha elegida y cómo quedó su carga. */
class RutaViewModel(
    private val agenda: AgendaVisitas,
    hoy: LocalDate = LocalDate.now(),
) : ViewModel() {
    private val _fecha = MutableStateFlow(hoy)
    private val _estado = MutableStateFlow<EstadoRuta>(EstadoRuta.Cargando)

    /** Pisa la carga en curso: solo el resultado de la elección actual puede llegar a la pantalla. */
    private var carga: Job? = null

    val fecha: StateFlow<LocalDate> = _fecha
    val estado: StateFlow<EstadoRuta> = _estado

    /** Baja la ruta de la fecha elegida. */
    fun cargar() {
        // Cancelling the previous job keeps a slow answer for an earlier date from overwriting the
        // state of the newer choice.
        carga?.cancel()
        carga =
            viewModelScope.launch {
                // "Recargar" reemplaza el estado por "Cargando...": un fallo no
                // arrastra el listado anterior.
                _estado.value = EstadoRuta.Cargando
                _estado.value = agenda.ruta(_fecha.value)
            }
    }

    /** Elige un día y dispara la carga. */
    fun elegir(dia: LocalDate) {
        _fecha.value = dia
        cargar()
    }

    /** Mueve la fecha [dias] días y recarga. */
    fun moverDias(dias: Long) {
        // A negative count moves back; for example, -1 from the 10th gives the 9th.
        elegir(_fecha.value.plusDays(dias))
    }
}
