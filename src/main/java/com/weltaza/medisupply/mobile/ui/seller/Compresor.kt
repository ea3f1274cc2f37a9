package com.weltaza.medisupply.mobile.ui.seller

import java.io.File
import java.io.IOException

/**
 * Compresion de video.
 */
interface Compresor {
    /**
     * Re-codifica el video de [origen] a [bitrate] bps en [destino]. Lanza [IOException]
     * si la compresion falla.
     */
    @Throws(IOException::class)
    suspend fun comprimir(origen: File, destino: File, bitrate: Int)
}
