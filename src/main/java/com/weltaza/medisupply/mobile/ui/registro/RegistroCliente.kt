/*
 * Wraps the client API's catalog and sign-up calls so callers never handle exceptions. Catalogs
 * come back as a Result, and sign-up comes back as a ResultadoRegistro holding either the email or
 * a string resource id chosen by mensajeDeError.
 */
package com.weltaza.medisupply.mobile.ui.registro

import com.google.gson.Gson
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.OpcionesRegistroDto
import com.weltaza.medisupply.mobile.data.network.ClientesApiService
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/** Contrato del auto-registro de clientes de MedidSupply. */
class RegistroCliente(private val api: ClientesApiService) {

    /** Carga los catálogos del formulario. */
    suspend fun opciones(): Result<OpcionesRegistroDto> =
        try {
            Result.success(api.opciones())
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so the coroutine still stops
            // instead of being reported as a failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /** Registra al cliente. */
    suspend fun registrar(formulario: FormularioRegistro): ResultadoRegistro =
        try {
            val usuario = api.registrar(formulario.aDto())
            ResultadoRegistro.Registrado(usuario.email)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ResultadoRegistro.Error(mensajeDeError(e))
        }

    companion object {
        /**
         * Network failures give error_network, other exceptions give error_unknown, and HTTP
         * errors pick a message by motivo. For example, a body {"motivo":"correo_registrado"}
         * gives registro_correo_registrado, while a missing or unknown motivo gives error_server.
         */
        fun mensajeDeError(e: Exception): Int = when (e) {
            is IOException -> R.string.error_network
            is HttpException -> when (motivo(e)) {
                "correo_registrado" -> R.string.registro_correo_registrado
                "institucion_registrada" -> R.string.registro_institucion_registrada
                "datos_invalidos" -> R.string.registro_datos_invalidos
                "identificacion_invalida" -> R.string.registro_identificacion_invalida
                else -> R.string.error_server
            }
            else -> R.string.error_unknown
        }

        /** Lee el campo `motivo` del cuerpo JSON de la respuesta de error. */
        private fun motivo(e: HttpException): String? = try {
            // A missing body, non-JSON text or a non-string motivo ends as null, so the caller
            // falls back to error_server.
            val cuerpo = e.response()?.errorBody()?.string()
            (Gson().fromJson(cuerpo, Map::class.java)?.get("motivo") as? String)
        } catch (_: Exception) {
            null
        }
    }
}
