/*
 * Wraps each call to the visits service so that it returns a state object, either a success value
 * or a string resource id, and never throws except on cancellation. Each public suspend method
 * builds its success value inside `intentar`. Network and HTTP failures go through
 * `mensajeDeError`, which maps them to user messages. The companion holds pure helpers that decide
 * what the screen may offer: schedule, register, cancel, the time slots, and the status labels.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.google.gson.Gson
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.AgendarVisitaDto
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.ResultadoVisitaDto
import com.weltaza.medisupply.mobile.data.network.VisitasApiService
import retrofit2.HttpException
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException

/**
 * Agenda, consulta, registra y cancela visitas del vendedor contra el servicio de visitas.
 * Centraliza las llamadas de red y la traducción de los errores a recurso de string.
 */
class AgendaVisitas(private val api: VisitasApiService) {

    suspend fun visitas(): EstadoAgenda = intentar(
        { EstadoAgenda.Lista(api.visitas()) }, { EstadoAgenda.Error(it) },
    )

    suspend fun detalle(id: Int): EstadoVisita = intentar(
        { EstadoVisita.Listo(api.detalle(id)) }, { EstadoVisita.Error(it) },
    )

    /**
     * `LocalDate.toString()` gives ISO `yyyy-MM-dd`, so 5 March 2025 is sent as "2025-03-05". The
     * hour string is sent as given, normally one of `HORAS`.
     */
    suspend fun agendar(clienteId: Int, fecha: LocalDate, hora: String): ResultadoVisita =
        intentar(
            {
                val visita = api.agendar(
                    AgendarVisitaDto(clienteId = clienteId, fecha = fecha.toString(), horaInicio = hora),
                )
                ResultadoVisita.Guardada(visita)
            },
            { ResultadoVisita.Error(it) },
        )

    suspend fun registrar(
        id: Int,
        contacto: String,
        hallazgos: String,
        sugerencias: String,
        ubicacion: Ubicacion?,
    ): ResultadoVisita = intentar(
        {
            val visita = api.registrar(
                id,
                ResultadoVisitaDto(
                    contacto = contacto.trim(),
                    hallazgos = hallazgos.trim(),
                    sugerencias = sugerencias.trim().ifEmpty { null },
                    latitud = ubicacion?.latitud,
                    longitud = ubicacion?.longitud,
                ),
            )
            ResultadoVisita.Guardada(visita)
        },
        { ResultadoVisita.Error(it) },
    )

    /**
     * The date goes into the request in the same ISO form as in `agendar`.
     */
    suspend fun ruta(fecha: LocalDate): EstadoRuta = intentar(
        { EstadoRuta.Lista(api.ruta(fecha.toString())) }, { EstadoRuta.Error(it) },
    )

    suspend fun cancelar(id: Int): ResultadoVisita = intentar(
        { ResultadoVisita.Guardada(api.cancelar(id)) }, { ResultadoVisita.Error(it) },
    )

    /**
     * Runs `bloque` and turns any ordinary exception into the caller's error state. The caller's
     * factory receives the resource id chosen by `mensajeDeError`.
     */
    private suspend fun <T> intentar(
        bloque: suspend () -> T,
        error: (Int) -> T,
    ): T = try {
        bloque()
    } catch (e: CancellationException) {
        // Coroutine cancellation is a `CancellationException`, which is also an `Exception`.
        // Catching it below would report a cancelled screen as an error and stop the cancellation
        // from spreading.
        throw e
    } catch (e: Exception) {
        error(mensajeDeError(e))
    }

    companion object {
        /** Pasos de 30 minutos entre las 07:00 y las 18:30 (hora disponible). */
        val HORAS: List<String> = (7..18).flatMap { h ->
            val base = h.toString().padStart(2, '0')
            // Produces two slots per hour from 7 to 18, for example "07:00", "07:30" and finally
            // "18:30", which makes 24 entries.
            listOf("$base:00", "$base:30")
        }

        /** Una visita se agenda con cliente, fecha y hora, y nunca en una fecha pasada. */
        fun puedeAgendar(clienteId: Int?, fecha: LocalDate?, hora: String?, hoy: LocalDate): Boolean =
            clienteId != null && hora != null && fecha != null && !fecha.isBefore(hoy)

        /** Una visita se registra si está viva (ni realizada ni cancelada) y su fecha ya llegó. */
        fun registrable(visita: DetalleVisitaDto, hoy: LocalDate): Boolean {
            val estado = visita.estadoCodigo
            // Comparing against `hoy` lets a visit dated today be registered but not one dated
            // tomorrow. `LocalDate.parse` throws if `fecha` is not ISO `yyyy-MM-dd`.
            return estado !in setOf("realizada", "cancelada") && !LocalDate.parse(visita.fecha).isAfter(hoy)
        }

        /** El resultado exige identificar a quien recibió al vendedor y documentar lo observado. */
        fun puedeGuardar(contacto: String, hallazgos: String): Boolean =
            contacto.trim().length >= 2 && hallazgos.isNotBlank()

        /** Una visita aún se puede cancelar si está pendiente o agendada. */
        fun cancelable(visita: DetalleVisitaDto): Boolean =
            visita.estadoCodigo in setOf("pendiente", "agendada")

        /** Convierte la marca ISO del backend a fecha y hora de la zona indicada (por defecto la del dispositivo). */
        fun horaLocal(iso: String, zona: ZoneId = ZoneId.systemDefault()): String =
            Instant.parse(iso).atZone(zona).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))

        /**
         * Any code not listed, including an empty one, is shown with the pending label.
         */
        fun estadoResId(codigo: String): Int = when (codigo) {
            "agendada" -> R.string.estado_visita_agendada
            "pendiente" -> R.string.estado_visita_pendiente
            "reprogramada" -> R.string.estado_visita_reprogramada
            "realizada" -> R.string.estado_visita_realizada
            "cancelada" -> R.string.estado_visita_cancelada
            "en_curso" -> R.string.estado_visita_en_curso
            else -> R.string.estado_visita_pendiente
        }

        /** Traduce la falla al recurso de string con el mensaje para el usuario. */
        fun mensajeDeError(e: Exception): Int = when (e) {
            is IOException -> R.string.error_network
            is HttpException -> when (e.code()) {
                // A 400 response is refined by the `motivo` field of the JSON error body. A
                // missing or unreadable reason falls to the generic invalid-data message.
                400 -> when (motivo(e)) {
                    "fecha_pasada" -> R.string.visita_fecha_pasada
                    "visita_futura" -> R.string.visita_futura
                    else -> R.string.visita_datos_invalidos
                }
                403 -> R.string.visita_ajena
                404 -> R.string.visita_no_encontrada
                409 -> R.string.visita_cerrada
                else -> R.string.error_server
            }
            else -> R.string.error_unknown
        }

        /**
         * Reads the error body as a JSON object and takes `motivo` only when it is a string. A
         * non-string value, a missing body or malformed JSON all yield null. The body is consumed
         * by `string()`, so it can be read only once per response.
         */
        private fun motivo(e: HttpException): String? = try {
            e.response()?.errorBody()?.string()
                ?.let { Gson().fromJson(it, Map::class.java) }
                ?.get("motivo") as? String
        } catch (ignored: Exception) {
            null
        }
    }
}
