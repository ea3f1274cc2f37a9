/*
 * Catalogue calls: paged search and product detail, both optionally scoped by pais.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.data.models.PaginaProductosDto
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** Servicio sobre el catálogo. */
interface ProductosApiService {
    /**
     * Null query values are omitted, so buscar() sends only pagina=1 and tamano=25.
     */
    @GET("productos")
    suspend fun buscar(
        @Query("buscar") texto: String? = null,
        @Query("pagina") pagina: Int = 1,
        @Query("tamano") tamano: Int = 25,
        @Query("pais") pais: String? = null
    ): PaginaProductosDto

    /**
     * Omitting pais leaves the query off entirely.
     */
    @GET("productos/{id}")
    suspend fun detalle(
        @Path("id") id: Int,
        @Query("pais") pais: String? = null
    ): DetalleProductoDto
}
