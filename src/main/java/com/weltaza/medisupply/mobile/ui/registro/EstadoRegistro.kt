package com.weltaza.medisupply.mobile.ui.registro

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.OpcionDto

/**
 * Estado de la pantalla: el formulario, los catálogos que completan sus listas
 * (tipos de cliente y países) y el resultado del envío.
 */
data class EstadoRegistro(
    val formulario: FormularioRegistro = FormularioRegistro(),
    val tipos: List<OpcionDto> = emptyList(),
    val paises: List<OpcionDto> = emptyList(),
    val enviando: Boolean = false,
    @StringRes val errorResId: Int? = null,
    val registrado: String? = null,
)
