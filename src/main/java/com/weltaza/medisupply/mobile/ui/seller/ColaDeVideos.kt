/*
 * Records visit videos into an internal folder and queues each one as a WorkManager chain that
 * compresses it and then uploads it. It also reports the progress of every video belonging to a
 * visit. `nuevaGrabacion` creates a random key, a file and a content URI for the camera to write
 * into. `encolar` must then receive that same `Grabacion` to build the shared input and tags.
 * `pendientes` watches all work tagged with the visit, and `agrupar` turns each key's worker
 * states into one stage.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import androidx.core.content.FileProvider
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * [VideosDeVisita] sobre WorkManager: cada video nuevo encadena comprimir -> subir, y
 * se mantiene identificado por su etiqueta "visita-{id}" y la `clave` del video, para poder
 * consultar su estado aun si la app se cerro y reabrio. El trabajo de subida lleva
 * restriccion de red concreta: WorkManager espera solo hasta que haya red y luego corre
 * sola, aunque la app no este abierta.
 */
class ColaDeVideos(private val context: Context) : VideosDeVisita {

    /**
     * Fetched from the context on every access, so the class keeps no WorkManager reference of its
     * own.
     */
    private val trabajos: WorkManager get() = WorkManager.getInstance(context)

    override fun nuevaGrabacion(): Grabacion {
        val clave = UUID.randomUUID().toString()
        // The "-original" suffix keeps the recording apart from the compressed output
        // "{clave}.mp4" that lives in the same folder.
        val archivo = File(carpeta(context), "$clave-original.mp4")
        // The authority must match a declared FileProvider that covers this folder, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.videos",
            archivo,
        )
        return Grabacion(clave, archivo, uri)
    }

    override fun encolar(visitaId: Int, grabacion: Grabacion) {
        // Both workers receive this same input, so the upload learns the compressed path from here
        // and not from the compressor's output.
        val entrada = Data.Builder()
            .putInt(VISITA, visitaId)
            .putString(CLAVE, grabacion.clave)
            .putString(ORIGINAL, grabacion.archivo.absolutePath)
            .putString(COMPRIMIDO, File(carpeta(context), "${grabacion.clave}.mp4").absolutePath)
            .build()
        // `agrupar` reads the "clave-" tag back to group states per video, and `pendientes`
        // queries the "visita-" tag.
        val etiquetas = listOf(ETIQUETA, "visita-$visitaId", "clave-${grabacion.clave}")

        val comprimir = OneTimeWorkRequestBuilder<ComprimirVideoWorker>()
            .setInputData(entrada)
            .apply { etiquetas.forEach { addTag(it) } }
            .build()

        // Retries back off exponentially from 30 seconds, roughly 30, 60 and then 120 s between
        // attempts.
        val subir = OneTimeWorkRequestBuilder<SubirVideoWorker>()
            .setInputData(entrada)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .apply { etiquetas.forEach { addTag(it) } }
            .build()

        // With KEEP, calling encolar again with the same key while its chain exists leaves the
        // existing chain untouched. The upload starts only after compression succeeds.
        trabajos
            .beginUniqueWork("video-${grabacion.clave}", ExistingWorkPolicy.KEEP, comprimir)
            .then(subir)
            .enqueue()
    }

    override fun pendientes(visitaId: Int): Flow<List<VideoPendiente>> =
        trabajos.getWorkInfosByTagFlow("visita-$visitaId")
            .map { agrupar(it) }

    companion object {
        const val VISITA = "visita"
        const val CLAVE = "clave"
        const val ORIGINAL = "original"
        const val COMPRIMIDO = "comprimido"
        const val MOTIVO = "motivo"
        const val ETIQUETA = "video-visita"

        /** Carpeta interna donde se graba y se encola el video. */
        fun carpeta(context: Context): File =
            File(context.filesDir, "videos").apply { mkdirs() }

        /**
         * Work without a "clave-" tag maps to null, and `agrupar` then discards it.
         */
        private fun clave(info: WorkInfo): String? =
            info.tags.firstOrNull { it.startsWith("clave-") }?.removePrefix("clave-")

        /**
         * WorkManager tags every request with its worker class name, which identifies the upload
         * step.
         */
        private fun esSubida(info: WorkInfo): Boolean =
            info.tags.contains(SubirVideoWorker::class.java.name)

        /** Agrupa estados crudos por video y resuelve la etapa que se muestra en la UI. */
        fun agrupar(infos: List<WorkInfo>): List<VideoPendiente> =
            infos.groupBy { clave(it) }
                .mapNotNull { (clave, infos) ->
                    clave ?: return@mapNotNull null
                    val subida = infos.firstOrNull { esSubida(it) }
                    // A failure that carries a reason is preferred. For example, when compression
                    // fails with a motivo and the dependent upload fails without one, the
                    // compression's reason is shown.
                    val fallido = infos.firstOrNull {
                        it.state == WorkInfo.State.FAILED && it.outputData.getString(MOTIVO) != null
                    } ?: infos.firstOrNull { it.state == WorkInfo.State.FAILED }
                    when {
                        // A cancelled chain with no failure is dropped from the list entirely.
                        fallido == null && infos.any { it.state == WorkInfo.State.CANCELLED } ->
                            null
                        fallido == null && subida?.state == WorkInfo.State.SUCCEEDED ->
                            VideoPendiente(clave, EtapaVideo.SUBIDO, null)
                        fallido == null && subida?.state == WorkInfo.State.RUNNING ->
                            VideoPendiente(clave, EtapaVideo.SUBIENDO, null)
                        // While compression runs, the upload is BLOCKED, so it matches none of
                        // these branches and falls through to COMPRIMIENDO.
                        fallido == null && subida?.state == WorkInfo.State.ENQUEUED ->
                            VideoPendiente(clave, EtapaVideo.ESPERANDO_RED, null)
                        fallido != null ->
                            VideoPendiente(clave, EtapaVideo.FALLIDO, fallido.outputData.getString(MOTIVO))
                        else -> VideoPendiente(clave, EtapaVideo.COMPRIMIENDO, null)
                    }
                }
    }
}
