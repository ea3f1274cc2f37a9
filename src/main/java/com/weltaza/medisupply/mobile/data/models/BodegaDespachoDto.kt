/*
 * Holds the bodega, centro and ciudad strings together as one dispatch value.
 */
package com.weltaza.medisupply.mobile.data.models

data class BodegaDespachoDto(
    val bodega: String,
    val centro: String,
    val ciudad: String
)
