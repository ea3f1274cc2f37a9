/*
 * Loads one product's detail as soon as the view model is created and exposes it as a read-only
 * state flow. Calling cargar again repeats the whole load.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Carga el detalle de un producto por su [id] y, si lo hay, el código del [pais].
 * El [CatalogoProductos] entrega el estado ya listo para la pantalla.
 */
class DetalleProductoViewModel(
    private val catalogo: CatalogoProductos,
    private val id: Int,
    private val pais: String? = null,
) : ViewModel() {

    /**
     * Starts as Cargando, so collectors see a loading state before the first result arrives.
     */
    private val _estado = MutableStateFlow<EstadoDetalle>(EstadoDetalle.Cargando)
    val estado: StateFlow<EstadoDetalle> = _estado

    init {
        cargar()
    }

    fun cargar() {
        viewModelScope.launch {
            // Resets to Cargando first, so a reload shows loading again until the result of
            // detalle replaces it.
            _estado.value = EstadoDetalle.Cargando
            _estado.value = catalogo.detalle(id, pais)
        }
    }
}
