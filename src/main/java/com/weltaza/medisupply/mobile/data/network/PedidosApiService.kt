/*
 * Order calls: paged listing, creation and detail by id; creation and detail both answer with
 * DetallePedidoDto.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.CrearPedidoDto
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.PaginaPedidosDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Servicio sobre los pedidos. */
interface PedidosApiService {
    /**
     * With no arguments it asks for pagina=1, tamano=50, direccion=desc and orden=fecha, that is,
     * the first 50 orders sorted by fecha descending.
     */
    @GET("pedidos")
    suspend fun pedidos(
        @Query("pagina") pagina: Int = 1,
        @Query("tamano") tamano: Int = 50,
        @Query("direccion") direccion: String = "desc",
        @Query("orden") orden: String = "fecha"
    ): PaginaPedidosDto

    @POST("pedidos")
    suspend fun crear(
        @Body cuerpo: CrearPedidoDto
    ): DetallePedidoDto

    @GET("pedidos/{id}")
    suspend fun detalle(
        @Path("id") id: Int
    ): DetallePedidoDto
}
