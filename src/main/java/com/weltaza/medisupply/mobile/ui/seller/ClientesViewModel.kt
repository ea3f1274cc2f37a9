/*
 * Holds the "Mis clientes" screen state and search text as read-only StateFlows. Loading starts as
 * soon as the ViewModel is built.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Estado de la pantalla "Mis clientes".
 */
class ClientesViewModel(
    private val cartera: CarteraClientes,
) : ViewModel() {

    /**
     * Starts as Cargando, so the first collector sees loading before any fetch ends.
     */
    private val _estado = MutableStateFlow<EstadoCartera>(EstadoCartera.Cargando)
    val estado: StateFlow<EstadoCartera> = _estado

    /** Lo que el vendedor escribe en el buscador. */
    private val _texto = MutableStateFlow("")
    val texto: StateFlow<String> = _texto

    init {
        cargar()
    }

    fun cargar() {
        viewModelScope.launch {
            // Reset first, so a retry shows loading instead of the previous list or error.
            _estado.value = EstadoCartera.Cargando
            _estado.value = cartera.asignados()
        }
    }

    /**
     * Only stores the text; nothing here applies filtrar.
     */
    fun buscar(texto: String) {
        _texto.value = texto
    }
}
