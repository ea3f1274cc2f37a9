/*
 * Holds three required, non-null strings, with value equality and copy provided by the data class.
 */
package com.weltaza.medisupply.mobile.data.models

data class EtapaPedidoDto(val etapaCodigo: String, val etapa: String, val desde: String)
