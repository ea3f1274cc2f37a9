/*
 * WorkManager job, first link of the chain that ColaDeVideos queues. It reads the recording and the
 * compressed-file paths from its input and re-encodes through the compresor from ServiciosDeVideo.
 * A failed compression ends the chain with the reason "no_comprimido", so the upload never runs.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException

/**
 * Comprime el video grabado. Entrada: ruta del original y ruta del comprimido.
 *
 *  - Comprimió: éxito; la subida encuentra el comprimido en su ruta.
 *  - Falla: fallo definitivo con motivo "no_comprimido".
 *
 * Si falla, se borra el comprimido a medias.
 */
class ComprimirVideoWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val original = File(inputData.getString(ColaDeVideos.ORIGINAL) ?: return fallo())
        val comprimido = File(inputData.getString(ColaDeVideos.COMPRIMIDO) ?: return fallo())
        return try {
            ServiciosDeVideo.compresor(applicationContext)
                .comprimir(original, comprimido, VideosVisita.BITRATE_VIDEO)
            Result.success()
        } catch (e: IOException) {
            comprimido.delete()
            fallo()
        }
    }

    private fun fallo(): Result = Result.failure(workDataOf(ColaDeVideos.MOTIVO to "no_comprimido"))
}
