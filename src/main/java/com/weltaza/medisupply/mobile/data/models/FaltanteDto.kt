/*
 * Pairs two required Int values, with value-based equals, hashCode and copy from the data class.
 */
package com.weltaza.medisupply.mobile.data.models

data class FaltanteDto(val productoId: Int, val disponible: Int)
