/*
 * Copies each outgoing request, sets User-Agent, Accept-Language and, when a token is stored,
 * Authorization, then forwards it and checks the status. On a 401 for a request that carried a
 * token, it clears the store before calling alTerminarLaSesion, so listeners never see the old
 * token.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor that adds the common API headers on every request and handles a forceful
 * logout on 401: User-Agent, Accept-Language (the app's current language) and a Bearer token
 * (only when one exists). Keeps infra (headers/auth) out of the Retrofit service interfaces.
 *
 * The headers are resolved per request from the current values, so changing the language takes
 * effect without rebuilding the client.
 */
class CabecerasDeLaApp(
    private val tokens: AlmacenDeToken,
    private val idioma: () -> String,
    private val agente: String,
    private val alTerminarLaSesion: () -> Unit
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // The token is read once, so the 401 check below tests the same value that was sent.
        val token = tokens.getToken()
        val peticion = chain.request().newBuilder()
            .header("User-Agent", agente)
            .header("Accept-Language", idioma())
        // header() replaces rather than appends, so these values override any a service interface
        // sets.
        token?.let { peticion.header("Authorization", "Bearer $it") }

        val respuesta = chain.proceed(peticion.build())

        // 401 means the authenticated session was rejected: forceful logout (only when there
        // was a token).
        if (respuesta.code == 401 && token != null) {
            tokens.clearToken()
            alTerminarLaSesion()
        }
        // The 401 response is still returned, so the original call fails normally as well.
        return respuesta
    }
}
