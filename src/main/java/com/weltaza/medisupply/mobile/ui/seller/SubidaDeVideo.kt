/*
 * Uploads a compressed visit video as multipart and turns the outcome into a ResultadoSubida.
 * Success gives Subida, transient faults give Reintentar, and definitive ones give Fallo with a
 * reason code. mensaje maps those codes to string resources. When no status rule applies, motivo
 * reads the server's own code from the error body.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.google.gson.Gson
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.network.EvidenciasApiService
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/** La subida, sin Android: arma el multipart y mapea la respuesta a reintento o fallo definitivo. */
object SubidaDeVideo {
    /** El motivo que manda la API en el cuerpo del error; null si el cuerpo no se puede leer. */
    private fun motivo(e: HttpException): String? =
        try {
            (Gson().fromJson(e.response()?.errorBody()?.string(), Map::class.java)?.get("motivo") as? String)
        } catch (ex: Exception) {
            // A malformed or unreadable body lands here. A missing body or a non-string "motivo"
            // also yields null, through the null JSON input and the as? cast.
            null
        }

    /**
     * Sube el video de la visita: subido, reintentar más tarde o fallo definitivo con su motivo.
     */
    suspend fun subir(
        api: EvidenciasApiService,
        visitaId: Int,
        clave: String,
        video: File,
    ): ResultadoSubida =
        try {
            // The key travels as a plain-text part and also names the file; for example, key "abc"
            // is sent as "abc.mp4" in the "video" field.
            val clavePart = clave.toRequestBody("text/plain".toMediaType())
            val archivoPart =
                MultipartBody.Part.createFormData(
                    "video",
                    "$clave.mp4",
                    video.asRequestBody("video/mp4".toMediaType()),
                )
            // Reaching the next line only means the call returned without throwing; the response
            // body is not inspected.
            api.subir(visitaId, clavePart, archivoPart)
            ResultadoSubida.Subida
        } catch (e: CancellationException) {
            throw e // la cancelación de la corrutina se propaga
        } catch (e: Exception) {
            resultadoDe(e)
        }

    /**
     * Maps a reason code to a user-facing string resource. Null or unknown codes, including
     * "datos_invalidos", fall to video_falla_otro.
     */
    fun mensaje(motivo: String?): Int =
        when (motivo) {
            "visita_no_encontrada" -> R.string.visita_no_encontrada
            "visita_ajena" -> R.string.visita_ajena
            "video_pesado" -> R.string.video_falla_pesado
            "no_comprimido" -> R.string.video_falla_compresion
            "visita_cerrada" -> R.string.video_falla_visita_cerrada
            "visita_futura" -> R.string.video_falla_visita_futura
            "demasiadas_evidencias" -> R.string.video_falla_demasiados
            "video_largo" -> R.string.video_falla_largo
            else -> R.string.video_falla_otro
        }

    /** El mapeo de la falla a la decisión. */
    fun resultadoDe(e: Exception): ResultadoSubida =
        when (e) {
            is IOException -> ResultadoSubida.Reintentar
            is HttpException ->
                when (val codigo = e.code()) {
                    // These statuses ask for another attempt with the same file. So do network
                    // IOExceptions and any exception that is neither IOException nor
                    // HttpException.
                    401, 408, 429 -> ResultadoSubida.Reintentar
                    403 -> ResultadoSubida.Fallo("visita_ajena")
                    404 -> ResultadoSubida.Fallo("visita_no_encontrada")
                    413 -> ResultadoSubida.Fallo("video_pesado")
                    // Fallas del servidor se reintentan; el resto es definitivo y el cuerpo
                    // dice el motivo si lo trae.
                    else ->
                        if (codigo >= 500) {
                            // For example, a 500 or 503 is retried rather than reported.
                            ResultadoSubida.Reintentar
                        } else {
                            // For example, a 400 whose body is {"motivo":"video_largo"} becomes
                            // Fallo("video_largo"), which is shown as video_falla_largo. A 422
                            // with an unreadable body becomes Fallo("datos_invalidos").
                            ResultadoSubida.Fallo(motivo(e) ?: "datos_invalidos")
                        }
                }
            else -> ResultadoSubida.Reintentar
        }
}
