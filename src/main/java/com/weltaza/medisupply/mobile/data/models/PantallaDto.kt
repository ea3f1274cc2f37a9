/*
 * One screen of the menu the backend allows the signed-in user; only its path is read.
 */
package com.weltaza.medisupply.mobile.data.models

data class PantallaDto(
    val ruta: String
)
