/*
 * Holds the state of the visit scheduling form: the assigned clients, loaded once when the model
 * is created, plus the chosen client, date and start time, and the saving, error and success
 * flags. The screen writes clienteId, fecha and hora directly, then calls agendar, which passes
 * them to AgendaVisitas and routes the outcome to agendada or error.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Estado del formulario de agendamiento de una visita. */
class NuevaVisitaViewModel(
    private val agenda: AgendaVisitas,
    cartera: CarteraClientes,
) : ViewModel() {

    /** Clientes que el vendedor puede agendar: sus asignados. */
    private val _clientes = MutableStateFlow<EstadoCartera>(EstadoCartera.Cargando)
    val clientes: StateFlow<EstadoCartera> = _clientes

    /**
     * The screen writes this directly. Null means nothing is chosen yet, and agendar then does
     * nothing.
     */
    val clienteId = MutableStateFlow<Int?>(null)
    val fecha = MutableStateFlow<LocalDate?>(null)
    val hora = MutableStateFlow<String?>(null)

    private val _guardando = MutableStateFlow(false)
    val guardando: StateFlow<Boolean> = _guardando

    /**
     * Holds the string resource id from ResultadoVisita.Error, or null when no error is showing.
     */
    private val _error = MutableStateFlow<Int?>(null)
    val error: StateFlow<Int?> = _error

    /** Visita recién agendada; su presencia indica éxito. */
    private val _agendada = MutableStateFlow<DetalleVisitaDto?>(null)
    val agendada: StateFlow<DetalleVisitaDto?> = _agendada

    init {
        viewModelScope.launch { _clientes.value = cartera.asignados() }
    }

    fun agendar() {
        val cliente = clienteId.value ?: return
        val dia = fecha.value ?: return
        val inicio = hora.value ?: return
        // Ignores a second call while an earlier one is still saving.
        if (_guardando.value) return

        viewModelScope.launch {
            _guardando.value = true
            // Clears an earlier failure before the new attempt.
            _error.value = null
            when (val r = agenda.agendar(cliente, dia, inicio)) {
                is ResultadoVisita.Guardada -> _agendada.value = r.visita
                is ResultadoVisita.Error -> _error.value = r.mensajeResId
            }
            _guardando.value = false
        }
    }
}
