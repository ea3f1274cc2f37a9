/*
 * Two read-only delivery calls: the list of deliveries and, for one id, its tracking data.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.EntregaDto
import com.weltaza.medisupply.mobile.data.models.SeguimientoEntregaDto
import retrofit2.http.GET
import retrofit2.http.Path

/** Servicio sobre las entregas. */
interface EntregasApiService {
    @GET("entregas")
    suspend fun entregas(): List<EntregaDto>

    @GET("entregas/{id}/seguimiento")
    suspend fun seguimiento(
        @Path("id") id: Int
    ): SeguimientoEntregaDto
}
