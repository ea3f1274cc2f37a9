/*
 * Wraps the product API's search and detail calls in suspend functions that never throw except on
 * cancellation. Every other failure becomes an error state that carries a string resource chosen
 * by mensajeDeError. The companion holds pure UI helpers for error mapping, the out-of-stock
 * check, date trimming and price formatting, which can be called without an instance.
 */
package com.weltaza.medisupply.mobile.ui.productos

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.data.network.ProductosApiService
import java.io.IOException
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * Caso de uso: catálogo de productos, con la traducción de errores de
 * red/HTTP a recursos `error_*`.
 */
class CatalogoProductos(private val api: ProductosApiService) {

    /**
     * Lista el catálogo con búsqueda por [texto] y filtro por [pais], ambos
     * opcionales. En éxito devuelve `EstadoCatalogo.Lista`; ante fallo,
     * `EstadoCatalogo.Error` con el `error_*` correspondiente.
     */
    suspend fun buscar(texto: String, pais: String? = null): EstadoCatalogo = try {
        // Trimming before ifEmpty sends blank text such as "  " as null, the same as no search
        // text. Only the datos list of the response reaches the state.
        EstadoCatalogo.Lista(api.buscar(texto = texto.trim().ifEmpty { null }, pais = pais).datos)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled coroutine stays cancelled instead of becoming an
        // error state. This clause must come first, because the Exception clause below would also
        // catch it.
        throw e
    } catch (e: Exception) {
        EstadoCatalogo.Error(mensajeDeError(e))
    }

    /**
     * Detalle de un producto. En éxito devuelve `EstadoDetalle.Listo`; ante
     * fallo, `EstadoDetalle.Error` con el `error_*` correspondiente (404 →
     * `producto_no_encontrado`).
     */
    suspend fun detalle(id: Int, pais: String? = null): EstadoDetalle = try {
        // A 404 here maps to producto_no_encontrado through mensajeDeError.
        EstadoDetalle.Listo(api.detalle(id, pais))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        EstadoDetalle.Error(mensajeDeError(e))
    }

    companion object {
        /**
         * Traduce un fallo de la capa HTTP a un recurso `error_*`.
         *
         * - 404 → `producto_no_encontrado` (detalle de un producto inexistente).
         * - Otro código HTTP (4xx/5xx) → `error_server`.
         * - Fallo de transporte ([IOException], p.ej. timeout, sin red) → `error_network`.
         * - Resto → `error_unknown`.
         */
        fun mensajeDeError(e: Exception): Int = when (e) {
            is HttpException ->
                if (e.code() == 404) R.string.producto_no_encontrado else R.string.error_server
            is IOException -> R.string.error_network
            else -> R.string.error_unknown
        }

        /** `true` si el producto no tiene existencias disponibles. */
        fun agotado(producto: DetalleProductoDto): Boolean = producto.inventario.disponible <= 0

        /** Recorta un timestamp ISO-8601 a la parte de fecha (`YYYY-MM-DD`). */
        fun fecha(iso: String?): String? = iso?.take(10)

        /**
         * Formatea un precio para mostrar junto al código de moneda.
         * Con precio o moneda `null` no hay precio confiable: devuelve `null`.
         */
        fun precio(valor: Double?, moneda: String?, locale: Locale = Locale.getDefault()): String? {
            if (valor == null || moneda == null) return null
            val fmt = NumberFormat.getNumberInstance(locale).apply {
                // An unknown or invalid currency code makes getInstance throw, and runCatching
                // then falls back to 2 decimals.
                val decimales = runCatching { Currency.getInstance(moneda).defaultFractionDigits }
                    .getOrDefault(2)
                // Setting the minimum and maximum to the same value fixes the number of decimals,
                // so 3 prints as 3.00 for USD.
                minimumFractionDigits = decimales
                maximumFractionDigits = decimales
            }
            // For example, 1234.5 with "USD" in Locale.US gives "1,234.50 USD".
            return "${fmt.format(valor)} $moneda"
        }
    }
}
