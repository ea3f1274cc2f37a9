/*
 * Keeps the sign-up screen state in one StateFlow that the UI observes. Catalogs load on creation,
 * each edit replaces the whole form, and a submit ends with either registrado or errorResId set.
 */
package com.weltaza.medisupply.mobile.ui.registro

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.weltaza.medisupply.mobile.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Carga los catálogos y gestiona el registro. */
class RegistroViewModel(private val registro: RegistroCliente) : ViewModel() {

    private val _estado = MutableStateFlow(EstadoRegistro())
    val estado: StateFlow<EstadoRegistro> = _estado

    init {
        cargarOpciones()
    }

    /** Carga los catálogos (tipos de cliente y países). */
    fun cargarOpciones() {
        viewModelScope.launch {
            // Any catalog failure is shown as error_network, whatever its cause.
            registro.opciones().onSuccess { opciones ->
                _estado.value = _estado.value.copy(tipos = opciones.tipos, paises = opciones.paises, errorResId = null)
            }.onFailure { _estado.value = _estado.value.copy(errorResId = R.string.error_network) }
        }
    }

    /** Actualiza el formulario con un nuevo valor completo. */
    fun cambiar(formulario: FormularioRegistro) {
        // Editing the form clears any error shown.
        _estado.value = _estado.value.copy(formulario = formulario, errorResId = null)
    }

    /** Envía el registro si el formulario es válido y no hay un envío en curso. */
    fun registrar() {
        val actual = _estado.value
        // Blocks invalid forms and a second submit while enviando is true.
        if (!actual.formulario.valido || actual.enviando) return
        viewModelScope.launch {
            _estado.value = actual.copy(enviando = true, errorResId = null)
            // Copies the current _estado.value, not actual, so form edits made while the request
            // ran are kept.
            _estado.value = when (val r = registro.registrar(actual.formulario)) {
                is ResultadoRegistro.Registrado -> _estado.value.copy(enviando = false, registrado = r.email)
                is ResultadoRegistro.Error -> _estado.value.copy(enviando = false, errorResId = r.mensajeResId)
            }
        }
    }
}
