/*
 * Holds the deliveries list state for the UI and refreshes it through EntregasCliente only when
 * cargar is called.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Lee las entregas de la institución desde la API. */
class EntregasViewModel(private val entregas: EntregasCliente) : ViewModel() {
    private val _estado = MutableStateFlow<EstadoEntregas>(EstadoEntregas.Cargando)
    val estado: StateFlow<EstadoEntregas> = _estado

    fun cargar() {
        viewModelScope.launch {
            // Resetting to Cargando first makes a reload show the loading state again before the
            // result replaces it.
            _estado.value = EstadoEntregas.Cargando
            _estado.value = entregas.entregas()
        }
    }
}
