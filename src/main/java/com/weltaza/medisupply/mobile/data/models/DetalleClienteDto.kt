package com.weltaza.medisupply.mobile.data.models

// ─── Detalle de cliente (historial de visitas) ────────
data class DetalleClienteDto(
    val id: Int,
    val nombre: String,
    val tipoClienteCodigo: String,
    val tipo: String,
    val ciudad: String? = null,
    val paisCodigo: String,
    val telefono: String? = null,
    val direccion: String? = null,
    val email: String? = null,
    val visitas: List<VisitaClienteDto> = emptyList(),
)
