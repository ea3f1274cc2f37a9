package com.weltaza.medisupply.mobile.ui.seller

import android.net.Uri

import java.io.File

/**
 * Un video grabado: su [clave], el [archivo] local y su [uri].
 */
data class Grabacion(
    val clave: String,
    val archivo: File,
    val uri: Uri
)
