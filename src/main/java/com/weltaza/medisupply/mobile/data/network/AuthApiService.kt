/*
 * Declares the authentication calls as suspend functions that Retrofit turns into requests on the
 * shared client. Login, second factor and password change all decode into the same LoginAnswerDto.
 * Calls returning a plain body throw an HttpException on a non-2xx status.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.models.CambiarClaveDto
import com.weltaza.medisupply.mobile.data.models.LoginAnswerDto
import com.weltaza.medisupply.mobile.data.models.LoginCredentialsDto
import com.weltaza.medisupply.mobile.data.models.PantallaDto
import com.weltaza.medisupply.mobile.data.models.SegundoFactorDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Retrofit contract for authentication endpoints exposed by the backend.
 */
interface AuthApiService {
    @POST("auth/login")
    suspend fun login(
        @Body credentials: LoginCredentialsDto
    ): LoginAnswerDto

    @POST("auth/segundo-factor")
    suspend fun segundoFactor(
        @Body cuerpo: SegundoFactorDto
    ): LoginAnswerDto

    @POST("auth/cambiar-clave")
    suspend fun cambiarClave(
        @Body cuerpo: CambiarClaveDto
    ): LoginAnswerDto

    /**
     * tipo defaults to "mobile", so getMenu() with no argument asks for the mobile menu.
     */
    @GET("auth/menu")
    suspend fun getMenu(
        @Query("tipo") tipo: String = "mobile"
    ): List<PantallaDto>

    /**
     * Response<Unit> returns a non-2xx status as a value to inspect instead of throwing.
     */
    @POST("auth/cerrar-sesion")
    suspend fun cerrarSesion(): Response<Unit>
}
