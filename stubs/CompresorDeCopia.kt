/*
 * Stand-in for the device's video encoder (the codecs that CompresorMedia3 drives through Media3
 * Transformer), which these machines and Robolectric lack. It "compresses" by copying the recording
 * unchanged to the destination, ignoring the bitrate. Tests and the start set it through
 * ServiciosDeVideo.compresor; CompresorMedia3 stays the app's default.
 */
package stubs

import com.weltaza.medisupply.mobile.ui.seller.Compresor
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copia el video tal cual; un origen que falta lanza NoSuchFileException (una IOException). */
object CompresorDeCopia : Compresor {
    override suspend fun comprimir(origen: File, destino: File, bitrate: Int) {
        withContext(Dispatchers.IO) { origen.copyTo(destino, overwrite = true) }
    }
}
