/*
 * Cart calls. Every cart change returns the whole updated CarritoDto, so the caller can replace
 * its copy instead of merging. Confirming returns a DetallePedidoDto rather than a cart.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.CarritoDto
import com.weltaza.medisupply.mobile.data.models.ConfirmarCarritoDto
import com.weltaza.medisupply.mobile.data.models.DetallePedidoDto
import com.weltaza.medisupply.mobile.data.models.PonerLineaDto
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** Servicio sobre el carrito. */
interface CarritoApiService {
    @GET("carrito")
    suspend fun carrito(): CarritoDto

    /**
     * Lines are addressed by productoId in the path, not by a line id, so poner and quitar act on
     * the same line for a given product.
     */
    @PUT("carrito/lineas/{productoId}")
    suspend fun poner(
        @Path("productoId") productoId: Int,
        @Body cuerpo: PonerLineaDto
    ): CarritoDto

    @DELETE("carrito/lineas/{productoId}")
    suspend fun quitar(@Path("productoId") productoId: Int): CarritoDto

    /**
     * Its DetallePedidoDto result is the same type that PedidosApiService.crear returns.
     */
    @POST("carrito/confirmar")
    suspend fun confirmar(
        @Body cuerpo: ConfirmarCarritoDto
    ): DetallePedidoDto
}
