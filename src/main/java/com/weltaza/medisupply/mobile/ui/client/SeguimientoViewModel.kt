/*
 * Holds one delivery's tracking state for the UI and refreshes it through EntregasCliente. Unlike
 * the deliveries list, it loads as soon as it is created, and again whenever cargar is called.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Lee el seguimiento de una entrega desde la API. */
class SeguimientoViewModel(private val entregas: EntregasCliente, private val id: Int) : ViewModel() {
    private val _estado = MutableStateFlow<EstadoSeguimiento>(EstadoSeguimiento.Cargando)
    val estado: StateFlow<EstadoSeguimiento> = _estado

    // La pantalla de seguimiento no tiene LaunchedEffect: la carga empieza aquí.
    init {
        cargar()
    }

    fun cargar() {
        viewModelScope.launch {
            _estado.value = EstadoSeguimiento.Cargando
            _estado.value = entregas.seguimiento(id)
        }
    }
}
