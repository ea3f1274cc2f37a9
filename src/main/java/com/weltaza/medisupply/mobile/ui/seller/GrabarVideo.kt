/*
 * Builds the camera intent for video capture by reusing the AndroidX CaptureVideo contract and
 * adding a duration cap, a quality level and a write grant to the intent it already makes for the
 * output Uri.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Variante de CaptureVideo que limita la grabación a dos minutos y pide a la app de
 * cámara la calidad alta (MediaStore.EXTRA_VIDEO_QUALITY = 1).
 */
class GrabarVideo : ActivityResultContracts.CaptureVideo() {

    /**
     * Starts from the parent intent, which already names the output Uri, so only the extras and
     * the grant flag are added here.
     */
    override fun createIntent(context: Context, input: Uri): Intent {
        return super.createIntent(context, input)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, DURACION_MAXIMA_SEGUNDOS)
            .putExtra(MediaStore.EXTRA_VIDEO_QUALITY, CALIDAD_HD)
            // La app de cámara necesita escribir el video en el Uri de salida.
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    private companion object {
        /**
         * In seconds, the unit EXTRA_DURATION_LIMIT expects, so 120 gives the two-minute cap.
         */
        const val DURACION_MAXIMA_SEGUNDOS = 120
        const val CALIDAD_HD = 1
    }
}
