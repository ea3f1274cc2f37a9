/*
 * Exposes the agenda screen state as a read-only StateFlow that cargar refills from AgendaVisitas.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VisitasViewModel(private val agenda: AgendaVisitas) : ViewModel() {

    private val _estado = MutableStateFlow<EstadoAgenda>(EstadoAgenda.Cargando)
    val estado: StateFlow<EstadoAgenda> = _estado

    fun cargar() {
        viewModelScope.launch {
            // Each call resets to Cargando first; overlapping calls race, and the last to finish
            // wins.
            _estado.value = EstadoAgenda.Cargando
            _estado.value = agenda.visitas()
        }
    }
}
