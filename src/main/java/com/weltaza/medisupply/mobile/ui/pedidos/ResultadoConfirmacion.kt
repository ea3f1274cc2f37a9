package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.FaltanteDto

/** Resultado de confirmar un pedido. */
sealed class ResultadoConfirmacion {
    /** Confirmación aceptada con el [pedido] creado. */
    data class Creado(val pedido: DetallePedidoDto) : ResultadoConfirmacion()

    /** Stock insuficiente para alguna línea: los [faltantes]. */
    data class SinExistencias(val faltantes: List<FaltanteDto>) : ResultadoConfirmacion()

    /** Fecha de entrega imposible: incluye la más temprana. */
    data class FechaImposible(val fechaMasTemprana: String) : ResultadoConfirmacion()

    /** El carrito quedó vacío al confirmar. */
    object Vacio : ResultadoConfirmacion()

    /** Error; [mensajeResId] es el texto a mostrar. */
    data class Error(@StringRes val mensajeResId: Int) : ResultadoConfirmacion()
}
