package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.CarritoDto

/** Resultado de leer el carrito contra la API: el carrito, o un error. */
sealed class ResultadoCarrito {
    /** Carrito leído. */
    data class Listo(val carrito: CarritoDto) : ResultadoCarrito()

    /** Fallo con el recurso de string de su mensaje. */
    data class Error(@StringRes val mensajeResId: Int) : ResultadoCarrito()
}
