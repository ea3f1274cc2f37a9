/*
 * Pairs a codigo with a nombre; OpcionesRegistroDto holds lists of these.
 */
package com.weltaza.medisupply.mobile.data.models

data class OpcionDto(val codigo: String, val nombre: String)
