/*
 * SinPedir sits beside the loading, list and error states, and all four are sealed, so a when over
 * them is exhaustive.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.data.models.RecomendacionDto

/** Estado de la sección de recomendaciones de la ficha del cliente. */
sealed class EstadoRecomendaciones {
    object SinPedir : EstadoRecomendaciones()
    object Cargando : EstadoRecomendaciones()
    data class Lista(val recomendaciones: List<RecomendacionDto>) : EstadoRecomendaciones()
    data class Error(val mensajeResId: Int) : EstadoRecomendaciones()
}
