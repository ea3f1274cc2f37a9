package com.weltaza.medisupply.mobile.ui.pedidos

/** Una línea del carrito: producto + cantidad, con metadatos opcionales. */
data class LineaCarrito(
    val productoId: Int,
    val nombre: String,
    val cantidad: Int,
    val precio: Double?,
    val monedaCodigo: String?,
    val disponible: Int,
)
