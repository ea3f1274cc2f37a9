/*
 * Customer calls: the assigned list, one customer's detail and registration. asignados takes no
 * parameter, so its result depends only on what the request carries, namely the token and headers
 * that CabecerasDeLaApp adds.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.ClienteAsignadoDto
import com.weltaza.medisupply.mobile.data.models.ClienteRegistradoDto
import com.weltaza.medisupply.mobile.data.models.DetalleClienteDto
import com.weltaza.medisupply.mobile.data.models.OpcionesRegistroDto
import com.weltaza.medisupply.mobile.data.models.RegistroClienteDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ClientesApiService {
    @GET("clientes/asignados")
    suspend fun asignados(): List<ClienteAsignadoDto>

    @GET("clientes/{id}")
    suspend fun detalle(
        @Path("id") id: Int
    ): DetalleClienteDto

    /**
     * Fetched before registrar; its answer lists the choices offered for filling in a
     * RegistroClienteDto.
     */
    @GET("clientes/registro/opciones")
    suspend fun opciones(): OpcionesRegistroDto

    @POST("clientes/registro")
    suspend fun registrar(
        @Body cuerpo: RegistroClienteDto
    ): ClienteRegistradoDto
}
