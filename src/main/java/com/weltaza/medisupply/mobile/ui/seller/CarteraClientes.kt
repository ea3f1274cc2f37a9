/*
 * Fetches the seller's assigned clients and one client's detail through the API, always returning
 * a state object instead of throwing, except on cancellation. Failures become string resource ids
 * through mensajeDeError. The companion also holds pure helpers for the client list: search
 * filtering that ignores accents and case, and a row subtitle.
 */
package com.weltaza.medisupply.mobile.ui.seller

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto
import com.weltaza.medisupply.mobile.data.network.ClientesApiService
import retrofit2.HttpException
import java.io.IOException
import java.text.Normalizer
import java.util.concurrent.CancellationException

/**
 * Consulta la cartera de clientes asignados al vendedor y el detalle de cada uno.
 *
 * Los errores se llevan a `@StringRes`, nunca a texto crudo.
 */
class CarteraClientes(private val api: ClientesApiService) {

    /**
     * Trae la cartera. Devuelve un estado — no lanza salvo por cancelación —, para que
     * la pantalla pueda mostrar el error como UI.
     */
    suspend fun asignados(): EstadoCartera =
        try {
            EstadoCartera.Lista(api.asignados())
        } catch (e: CancellationException) {
            throw e // la cancelación no es un error: propagarla deja a la coroutina morir sola
        } catch (e: Exception) {
            // Any other exception, network or HTTP, becomes Error carrying a resource id rather
            // than the exception.
            EstadoCartera.Error(mensajeDeError(e))
        }

    /**
     * Same pattern as asignados, for one client by id; a 404 or 403 here gets its own label.
     */
    suspend fun detalle(id: Int): EstadoCliente =
        try {
            EstadoCliente.Listo(api.detalle(id))
        } catch (e: CancellationException) {
            throw e // la cancelación no es un error: propagarla deja a la coroutina morir sola
        } catch (e: Exception) {
            EstadoCliente.Error(mensajeDeError(e))
        }

    companion object {
        /**
         * Lleva un error a una etiqueta localizada.
         *
         * Los mensajes son etiquetas — [@StringRes] —, no texto crudo interno.
         */
        fun mensajeDeError(e: Exception): Int = when (e) {
            // Sin red.
            is IOException -> R.string.error_network
            // La respuesta llegó.
            is HttpException -> when (e.code()) {
                // El cliente no existe.
                404 -> R.string.cliente_no_encontrado
                // El cliente es de otro vendedor.
                403 -> R.string.cliente_ajeno
                // Cualquier otro código: culpa del servidor, no del vendedor.
                else -> R.string.error_server
            }
            // Cualquier otro fallo.
            else -> R.string.error_unknown
        }

        /**
         * Filtra por nombre sin distinguir acentos ni mayúsculas. Un texto vacío
         * devuelve la lista completa.
         */
        fun filtrar(
            clientes: List<ClienteAsignadoDto>,
            texto: String,
        ): List<ClienteAsignadoDto> {
            // Example: "  Ángel " trims to "Ángel", then plano gives "angel", which matches
            // "ÁNGELA". Text of only spaces ends up empty.
            val buscado = texto.trim().plano()
            // An empty search returns the given list itself, not a filtered copy.
            return if (buscado.isEmpty()) clientes
            else clientes.filter { it.nombre.plano().contains(buscado) }
        }

        /**
         * Una línea de contexto para la fila: la ciudad y el tipo de cliente, los que haya.
         */
        fun subtitulo(cliente: ClienteAsignadoDto): String =
            listOfNotNull(cliente.ciudad, cliente.tipo).joinToString(" · ")

        /**
         * NFD splits accented letters into a base letter plus combining marks, which TILDES
         * removes, so "ñ" becomes "n" and "É" becomes "e".
         */
        private fun String.plano(): String =
            Normalizer.normalize(this, Normalizer.Form.NFD)
                .replace(TILDES, "")
                .lowercase()

        /**
         * Compiled once and shared by every plano call; it matches runs of combining marks.
         */
        private val TILDES = Regex("\\p{Mn}+")
    }
}
