/*
 * Visit calls: list, detail, scheduling, recording a result, cancelling and the route for one
 * date. Every call that changes a visit answers with the updated DetalleVisitaDto, so the caller
 * can replace its copy from the response.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.AgendarVisitaDto
import com.weltaza.medisupply.mobile.data.models.DetalleVisitaDto
import com.weltaza.medisupply.mobile.data.models.ResultadoVisitaDto
import com.weltaza.medisupply.mobile.data.models.RutaDto
import com.weltaza.medisupply.mobile.data.models.VisitaDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Servicio sobre las visitas. */
interface VisitasApiService {
    @GET("visitas")
    suspend fun visitas(): List<VisitaDto>

    @GET("visitas/{id}")
    suspend fun detalle(
        @Path("id") id: Int
    ): DetalleVisitaDto

    /**
     * Scheduling posts to the collection, and the new visit's id comes back in the
     * DetalleVisitaDto.
     */
    @POST("visitas")
    suspend fun agendar(
        @Body cuerpo: AgendarVisitaDto
    ): DetalleVisitaDto

    @POST("visitas/{id}/resultado")
    suspend fun registrar(
        @Path("id") id: Int,
        @Body cuerpo: ResultadoVisitaDto
    ): DetalleVisitaDto

    /**
     * Cancelling takes no body; the visit id in the path is enough.
     */
    @POST("visitas/{id}/cancelar")
    suspend fun cancelar(
        @Path("id") id: Int
    ): DetalleVisitaDto

    /**
     * fecha is sent unchanged as a query string, so the caller is responsible for its format.
     */
    @GET("visitas/ruta")
    suspend fun ruta(
        @Query("fecha") fecha: String
    ): RutaDto
}
