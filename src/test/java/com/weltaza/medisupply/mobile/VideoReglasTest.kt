/*
 * Unit-checks the video upload rules without an emulator. The first test feeds exceptions to the
 * result classifier: transient ones must give a retry, and final ones a motive string that a
 * second helper turns into a message resource. The second test asks whether a visit accepts
 * another video, by its state, its date against a fixed today, and the count already uploaded plus
 * a second count.
 */
package com.weltaza.medisupply.mobile

import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.EvidenciaDto
import com.weltaza.medisupply.mobile.ui.seller.ResultadoSubida
import com.weltaza.medisupply.mobile.ui.seller.SubidaDeVideo
import com.weltaza.medisupply.mobile.ui.seller.VideosVisita
import java.io.IOException
import java.time.LocalDate
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class VideoReglasTest {
    /**
     * Builds a Retrofit HttpException with the given status and raw body, the form a failed API
     * call throws.
     */
    private fun http(codigo: Int, cuerpo: String = "") =
        HttpException(Response.error<Any>(codigo, cuerpo.toResponseBody()))

    @Test
    fun laSubidaReintentaLoPasajeroYDaElMotivoDeLoDefinitivo() {
        // Network errors, 401, 408, 429, 5xx and even an IllegalStateException all count as
        // passing failures and give a retry.
        val reintentar = listOf(IOException(), http(401), http(408), http(429), http(500), http(503), IllegalStateException())
        reintentar.forEach { assertEquals("$it", ResultadoSubida.Reintentar, SubidaDeVideo.resultadoDe(it)) }
        // 403, 404 and 413 each map to a fixed motive whatever their body.
        assertEquals(ResultadoSubida.Fallo("visita_ajena"), SubidaDeVideo.resultadoDe(http(403)))
        assertEquals(ResultadoSubida.Fallo("visita_no_encontrada"), SubidaDeVideo.resultadoDe(http(404)))
        assertEquals(ResultadoSubida.Fallo("video_pesado"), SubidaDeVideo.resultadoDe(http(413)))
        // For a 400 the motive is read from the JSON body's "motivo" field.
        assertEquals(ResultadoSubida.Fallo("video_largo"), SubidaDeVideo.resultadoDe(http(400, """{"motivo":"video_largo"}""")))
        // A body that is not JSON still ends the upload, with the motive "datos_invalidos".
        assertEquals(ResultadoSubida.Fallo("datos_invalidos"), SubidaDeVideo.resultadoDe(http(422, "no es json")))
        // Known motives get their own message; "datos_invalidos" falls back to the generic one.
        assertEquals(R.string.video_falla_largo, SubidaDeVideo.mensaje("video_largo"))
        assertEquals(R.string.video_falla_compresion, SubidaDeVideo.mensaje("no_comprimido"))
        assertEquals(R.string.video_falla_otro, SubidaDeVideo.mensaje("datos_invalidos"))
    }

    @Test
    fun soloAdmiteVideoUnaVisitaAbiertaDeHoyOAnteriorConCupo() {
        val hoy = LocalDate.of(2025, 3, 5)
        // The visit carries `subidos` evidence entries, which count as videos already uploaded.
        fun visita(estado: String, fecha: LocalDate = hoy, subidos: Int = 0) = DetalleVisitaDto(
            1, 1, "Cliente", fecha.toString(), "09:00", "10:00", estado, estado,
            evidencias = List(subidos) { EvidenciaDto(it, 1, 10, 1, "") },
        )
        assertTrue(VideosVisita.admiteVideo(visita("pendiente"), 0, hoy))
        // A past visit marked done still accepts a video; 3 uploaded plus 1 from the second
        // argument stays under the cap.
        assertTrue(VideosVisita.admiteVideo(visita("realizada", hoy.minusDays(1), 3), 1, hoy))
        assertFalse(VideosVisita.admiteVideo(visita("cancelada"), 0, hoy))
        assertFalse(VideosVisita.admiteVideo(visita("reprogramada"), 0, hoy))
        // A visit dated tomorrow is refused even in an open state.
        assertFalse(VideosVisita.admiteVideo(visita("agendada", hoy.plusDays(1)), 0, hoy))
        // Five uploaded reach the cap, and so does 3 uploaded plus 2 from the second argument.
        assertFalse(VideosVisita.admiteVideo(visita("pendiente", subidos = 5), 0, hoy))
        assertFalse(VideosVisita.admiteVideo(visita("pendiente", subidos = 3), 2, hoy))
    }
}
