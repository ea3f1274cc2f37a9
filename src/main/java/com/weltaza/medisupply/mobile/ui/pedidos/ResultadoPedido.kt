package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.annotation.StringRes
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.FaltanteDto

/** Resultado de generar el pedido. */
sealed class ResultadoPedido {
    /** Pedido creado: [pedido]. */
    data class Creado(val pedido: DetallePedidoDto) : ResultadoPedido()

    /** Stock insuficiente para alguna línea: mostrar los [faltantes]. */
    data class SinExistencias(val faltantes: List<FaltanteDto>) : ResultadoPedido()

    /** Error; [mensajeResId] es el texto a mostrar. */
    data class Error(@StringRes val mensajeResId: Int) : ResultadoPedido()
}
