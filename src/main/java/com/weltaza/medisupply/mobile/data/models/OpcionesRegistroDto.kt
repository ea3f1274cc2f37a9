/*
 * Bundles two required OpcionDto lists, tipos and paises, neither of which has a default value.
 */
package com.weltaza.medisupply.mobile.data.models

data class OpcionesRegistroDto(
    val tipos: List<OpcionDto>,
    val paises: List<OpcionDto>,
)
