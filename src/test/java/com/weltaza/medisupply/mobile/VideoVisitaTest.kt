/*
 * Drives recording, compressing and uploading visit videos end to end under Robolectric. A helper
 * plays the camera app: it catches the capture intent, writes bytes to the file its content URI
 * names and returns a result. A second helper stands in for the network coming back, by meeting
 * WorkManager constraints for waiting upload work. Each test then checks the UI text, the files
 * left in the queue folder, the scheduled work and the POSTs the backend logged.
 */
package com.weltaza.medisupply.mobile

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.weltaza.medisupply.mobile.ui.seller.ColaDeVideos
import com.weltaza.medisupply.mobile.ui.seller.Compresor
import com.weltaza.medisupply.mobile.ui.seller.ServiciosDeVideo
import com.weltaza.medisupply.mobile.ui.seller.SubirVideoWorker
import java.io.File
import java.io.IOException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.CompresorDeCopia
import stubs.Evidencia

@RunWith(RobolectricTestRunner::class)
class VideoVisitaTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read fetches the application Robolectric made for the current test.
     */
    private val contexto get() = RuntimeEnvironment.getApplication()
    private fun esperarTexto(t: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Upload attempts are POSTs whose path ends in /evidencias, whatever their status.
     */
    private fun subidas() = entorno.backend.peticiones.filter { it.metodo == "POST" && it.ruta.endsWith("/evidencias") }

    @Before fun compresorDeCopia() {
        // The copy compressor keeps the bytes, so what reaches the backend can be compared with
        // what the camera wrote.
        ServiciosDeVideo.compresor = { CompresorDeCopia }
        // FileProvider caches each authority's folder in a static map, which outlives the data
        // folder that Robolectric makes anew for every test.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    /** Taps "record" and answers as the camera app would: [video] written to the EXTRA_OUTPUT file, then [resultado]. */
    private fun grabar(resultado: Int, video: ByteArray?) {
        compose.onNodeWithTag("visita_grabar_video").performScrollTo().performClick()
        val camara = shadowOf(compose.activity)
        // Takes the intent the app launched for a result; it must be a video capture request.
        val pedido = camara.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, pedido.intent.action)
        val salida = pedido.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output must be a content URI, which the FileProvider cache reset before each test
        // relies on.
        assertEquals("content", salida.scheme)
        // The file is named after the URI's last segment, inside the app's queue folder; a null
        // video writes nothing, as if the camera saved no file.
        video?.let { File(ColaDeVideos.carpeta(contexto), salida.lastPathSegment!!).writeBytes(it) }
        camara.receiveResult(pedido.intent, resultado, null)
        compose.waitForIdle()
    }

    /** The network comes back: the upload waiting for it after [intentos] earlier runs may run. */
    private fun conRed(intentos: Int = 0) {
        val trabajos = WorkManager.getInstance(contexto)
        // Only work still queued with exactly `intentos` past runs matches, so after a retry the
        // next call targets the retried run and not the first.
        fun esperando() = trabajos.getWorkInfosByTag(SubirVideoWorker::class.java.name).get()
            .filter { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == intentos }
        compose.waitUntil(10_000) { esperando().isNotEmpty() }
        // Marking constraints met lets the waiting upload run as if the network were back.
        esperando().forEach { WorkManagerTestInitHelper.getTestDriver(contexto)!!.setAllConstraintsMet(it.id) }
    }

    @Test
    fun grabaComprimeYSubeElVideoDeUnaVisitaDeHoy() {
        compose.abrirFichaDeVisita(2)
        // 4096 bytes with a repeating pattern, so a truncated or reordered upload fails the array
        // comparison.
        val video = ByteArray(4096) { it.toByte() }
        grabar(Activity.RESULT_OK, video)
        esperarTexto(compose.texto(R.string.video_esperando))
        conRed()
        compose.waitUntil(15_000) { compose.onAllNodesWithTag("video_subido_1").fetchSemanticsNodes().isNotEmpty() }
        // The uploaded video is listed as video 1 with a duration of "0:00".
        compose.onNodeWithText(compose.texto(R.string.video_subido, 1, "0:00")).assertExists()
        val guardado = entorno.backend.estado.visitas.first { it.id == 2 }.evidencias.single()
        assertArrayEquals(video, guardado.contenido)
        val subida = subidas().single()
        // The multipart body carries a "clave" field with the stored key, and the file is named
        // after that key with .mp4.
        assertTrue(subida.texto.contains("name=\"clave\"") && subida.texto.contains(guardado.clave))
        assertTrue(subida.texto.contains("filename=\"${guardado.clave}.mp4\""))
    }

    @Test
    fun lasFallasMuestranSuMotivoYUnCincoCientosSeReintenta() {
        // A compressor that always throws must end in the compression failure message.
        ServiciosDeVideo.compresor = { object : Compresor {
            override suspend fun comprimir(origen: File, destino: File, bitrate: Int) = throw IOException("sin códec")
        } }
        compose.abrirFichaDeVisita(3)
        grabar(Activity.RESULT_OK, byteArrayOf(1, 2, 3))
        esperarTexto(compose.texto(R.string.video_fallido, compose.texto(R.string.video_falla_compresion)))
        // A failed compression never reaches the network.
        assertTrue(subidas().isEmpty())

        ServiciosDeVideo.compresor = { CompresorDeCopia }
        var fallas = 0
        // The post-increment returns 503 only for the first /evidencias POST; later ones get
        // normal answers.
        entorno.backend.averia = { p -> if (p.ruta.endsWith("/evidencias") && fallas++ == 0) 503 else null }
        grabar(Activity.RESULT_OK, ByteArray(11 * 1024 * 1024) { (it % 251).toByte() }) // más de 10 MB: el servidor responde 413
        conRed() // 503: se reintenta
        // The 503 run counted as one attempt, so the retry is the work with one past run.
        conRed(intentos = 1) // el reintento, pasada su espera
        esperarTexto(compose.texto(R.string.video_fallido, compose.texto(R.string.video_falla_pesado)))
        // One 503 and one 413 make exactly two POSTs; the 413 is final and is not retried.
        assertEquals(2, subidas().size)
    }

    @Test
    fun descartaLoCanceladoOVacioAvisaSinCamaraYRespetaElCupo() {
        val visita = entorno.backend.estado.visitas.first { it.id == 3 }
        // Four evidences already stored on visit 3 leave room for one more video.
        repeat(4) { visita.evidencias += Evidencia(100 + it, "previa$it", 10, byteArrayOf(1)) }
        compose.abrirFichaDeVisita(3)
        // A cancelled recording and an OK with no file written are both discarded: no file is left
        // in the queue and no work is tagged for visit 3.
        grabar(Activity.RESULT_CANCELED, byteArrayOf(1, 2, 3))
        grabar(Activity.RESULT_OK, null)
        assertTrue(ColaDeVideos.carpeta(contexto).listFiles()!!.isEmpty())
        assertTrue(WorkManager.getInstance(contexto).getWorkInfosByTag("visita-3").get().isEmpty())

        // Robolectric now resolves intents against installed activities, so no camera app is found
        // and the app shows the no-camera message with nothing queued.
        shadowOf(contexto).checkActivities(true)
        compose.onNodeWithTag("visita_grabar_video").performScrollTo().performClick()
        esperarTexto(compose.texto(R.string.video_sin_camara))
        assertTrue(ColaDeVideos.carpeta(contexto).listFiles()!!.isEmpty())

        // Cuatro subidos y uno en espera de red llenan el cupo de cinco.
        shadowOf(contexto).checkActivities(false)
        grabar(Activity.RESULT_OK, byteArrayOf(1, 2, 3))
        esperarTexto(compose.texto(R.string.video_esperando))
        // Once the cap is full the record button is removed.
        assertTrue(compose.onAllNodesWithTag("visita_grabar_video").fetchSemanticsNodes().isEmpty())
    }
}
