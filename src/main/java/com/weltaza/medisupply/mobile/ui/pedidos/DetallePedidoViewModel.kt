/*
 * Loads one order's detail through PedidosVendedor, publishes it as a StateFlow, and queries again
 * after each wait while the last Listo result still has code "en_evaluacion". The init block
 * starts the first load, and each cargar call cancels the previous job, so only one polling loop
 * runs at a time.
 */
package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel del detalle de un pedido. Carga el estado y, mientras
 * siga "en_evaluacion", repite la consulta con backoff exponencial corto para tomar
 * el veredicto. Sin polling infinito.
 */
class DetallePedidoViewModel(
    private val pedidos: PedidosVendedor,
    private val id: Int,
    private val esperas: List<Long> = ESPERAS,
) : ViewModel() {

    companion object {
        /** Backoff exponencial corto (~7 s en total): 1 s, 2 s, 4 s. */
        val ESPERAS = listOf(1_000L, 2_000L, 4_000L)
    }

    private val _estado = MutableStateFlow<EstadoPedido>(EstadoPedido.Cargando)
    val estado: StateFlow<EstadoPedido> = _estado

    private var carga: Job? = null

    init {
        cargar()
    }

    fun cargar() {
        // Cancelling first stops an older loop from overwriting the state after a newer load has
        // begun.
        carga?.cancel()
        carga = viewModelScope.launch {
            _estado.value = EstadoPedido.Cargando
            val inicial = pedidos.detalle(id)
            _estado.value = inicial
            var ultimo = inicial
            // With the default waits, the loop stops after three more queries, about 7 s after the
            // first answer.
            for (espera in esperas) {
                if (!enEvaluacion(ultimo)) return@launch
                delay(espera)
                // Solo un resultado Listo reemplaza al último estado conocido
                val nuevo = pedidos.detalle(id)
                if (nuevo is EstadoPedido.Listo) {
                    ultimo = nuevo
                    _estado.value = ultimo
                }
            }
        }
    }

    /**
     * Cargando and Error never count as under evaluation, so an initial Error ends the loop at
     * once.
     */
    private fun enEvaluacion(estado: EstadoPedido): Boolean =
        (estado as? EstadoPedido.Listo)?.pedido?.estadoCodigo == "en_evaluacion"
}
