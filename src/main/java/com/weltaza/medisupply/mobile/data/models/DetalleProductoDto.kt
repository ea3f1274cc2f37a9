/*
 * Holds one product's detail as an immutable value, combining its own attributes with nested
 * supplier, inventory, dispatch-warehouse and regulation records.
 */
package com.weltaza.medisupply.mobile.data.models

/**
 * Fields with defaults may be omitted when constructing; missing proveedores yields an empty list
 * rather than null, while inventario and normativas must always be given.
 */
data class DetalleProductoDto(
    val id: Int,
    val nombre: String,
    val descripcion: String? = null,
    val tipoBodegaCodigo: String,
    val precio: Double? = null,
    val monedaCodigo: String? = null,
    val sku: String,
    val categoria: String? = null,
    val fabricante: String,
    val paisCodigo: String,
    val precioActualizadoEn: String? = null,
    val proveedores: List<ProveedorDeProductoDto> = emptyList(),
    val inventario: InventarioDto,
    val bodegaDespacho: BodegaDespachoDto? = null,
    val normativas: NormativasDto
)
