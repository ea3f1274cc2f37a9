/*
 * Exposes the seller's order list as a StateFlow that starts as Cargando, and each cargar call
 * publishes the Lista or Error state that PedidosVendedor returns.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Carga la lista de pedidos del vendedor a través de [PedidosVendedor].
 */
class PedidosViewModel(private val pedidos: PedidosVendedor) : ViewModel() {

    private val _estado = MutableStateFlow<EstadoPedidos>(EstadoPedidos.Cargando)
    val estado: StateFlow<EstadoPedidos> = _estado

    /** Recarga la lista de pedidos. */
    fun cargar() {
        viewModelScope.launch {
            // Resetting first makes a reload show loading again instead of the previous list or
            // error.
            _estado.value = EstadoPedidos.Cargando
            _estado.value = pedidos.pedidos()
        }
    }
}
