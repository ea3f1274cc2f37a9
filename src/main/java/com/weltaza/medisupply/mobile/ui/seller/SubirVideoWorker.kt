/*
 * WorkManager job that reads the visit, key and compressed-file path from its input. It uploads
 * through SubidaDeVideo using the API from ServiciosDeVideo and turns the ResultadoSubida into a
 * work Result.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File

/**
 * Sube un video grabado y despacha su resultado. Entrada: visita, clave y ruta del comprimido.
 *
 *  - Subió: éxito y se borra la copia local (ya vive en el servidor).
 *  - Falla del aire: reintento.
 *  - Error definitivo: se borra el local, porque insistir con el mismo archivo no lo cambia;
 *    el motivo llega como output.
 */
class SubirVideoWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val visitaId = inputData.getInt(ColaDeVideos.VISITA, 0)
        val clave = inputData.getString(ColaDeVideos.CLAVE)
        val comprimido = inputData.getString(ColaDeVideos.COMPRIMIDO)
        // A missing visit id reads as 0, so it is handled like a missing key or file. All of these
        // are reported as "no_comprimido", which mensaje shows as the compression failure.
        if (visitaId == 0 || clave == null || comprimido == null || !File(comprimido).exists()) {
            return Result.failure(workDataOf(ColaDeVideos.MOTIVO to "no_comprimido"))
        }
        val archivo = File(comprimido)

        // On Reintentar the file is kept, so the retried run finds it again at the same path.
        return when (val r = ServiciosDeVideo.api(applicationContext).let { SubidaDeVideo.subir(it, visitaId, clave, archivo) }) {
            is ResultadoSubida.Subida -> {
                archivo.delete()
                Result.success()
            }
            is ResultadoSubida.Reintentar -> Result.retry()
            is ResultadoSubida.Fallo -> {
                archivo.delete()
                Result.failure(workDataOf(ColaDeVideos.MOTIVO to r.motivo))
            }
        }
    }
}
