/*
 * Holds one client's detail state as a read-only StateFlow. Loading starts as soon as the
 * ViewModel is built, and reintentar loads again.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Estado de la ficha de un cliente.
 */
class DetalleClienteViewModel(
    private val cartera: CarteraClientes,
    private val id: Int,
) : ViewModel() {

    private val _estado = MutableStateFlow<EstadoCliente>(EstadoCliente.Cargando)
    val estado: StateFlow<EstadoCliente> = _estado

    init {
        reintentar()
    }

    fun reintentar() {
        viewModelScope.launch {
            // Reset first, so a retry shows loading instead of the previous error.
            _estado.value = EstadoCliente.Cargando
            _estado.value = cartera.detalle(id)
        }
    }
}
