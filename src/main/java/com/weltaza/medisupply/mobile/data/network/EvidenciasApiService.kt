/*
 * Uploads evidence for a visit as a multipart POST and reads recommendations for that visit; both
 * put the visit id in the path. The video part has no name in its annotation, so the
 * MultipartBody.Part must carry its own form-data name and filename.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.EvidenciaDto
import com.weltaza.medisupply.mobile.data.models.RecomendacionesDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path

/** Servicio sobre las evidencias por visita. */
interface EvidenciasApiService {
    // Multipart: la parte `clave` como texto y el video como archivo.
    @Multipart
    @POST("visitas/{id}/evidencias")
    suspend fun subir(
        @Path("id") visitaId: Int,
        @Part("clave") clave: RequestBody,
        @Part video: MultipartBody.Part
    ): EvidenciaDto

    /**
     * Plain GET; takes the same visit id that subir uses.
     */
    @GET("visitas/{id}/recomendaciones")
    suspend fun recomendaciones(
        @Path("id") visitaId: Int
    ): RecomendacionesDto
}
