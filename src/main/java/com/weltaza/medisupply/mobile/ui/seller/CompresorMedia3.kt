/*
 * The device's Compresor: re-encodes the recording with androidx.media3 Transformer at the requested
 * video bitrate (asking the encoder for a bitrate other than the default makes Transformer re-encode
 * instead of only remuxing). Transformer is built and started on the main looper, where it reports
 * back, and comprimir suspends until the export completes or fails; a failure becomes IOException.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/** [Compresor] con Media3 Transformer, sobre los códecs del dispositivo. */
class CompresorMedia3(private val context: Context) : Compresor {

    @OptIn(UnstableApi::class)
    override suspend fun comprimir(origen: File, destino: File, bitrate: Int) {
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<Unit> { continuacion ->
                val codificador = DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder().setBitrate(bitrate).build(),
                    )
                    .build()
                val transformer = Transformer.Builder(context)
                    .setEncoderFactory(codificador)
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                            continuacion.resume(Unit)
                        }

                        override fun onError(
                            composition: Composition,
                            exportResult: ExportResult,
                            exportException: ExportException,
                        ) {
                            continuacion.resumeWithException(
                                IOException("no se pudo comprimir ${origen.name}", exportException),
                            )
                        }
                    })
                    .build()
                // Transformer se maneja solo desde su looper, y la cancelación puede llegar desde otro hilo.
                continuacion.invokeOnCancellation {
                    Handler(Looper.getMainLooper()).post { transformer.cancel() }
                }
                transformer.start(MediaItem.fromUri(Uri.fromFile(origen)), destino.absolutePath)
            }
        }
    }
}
