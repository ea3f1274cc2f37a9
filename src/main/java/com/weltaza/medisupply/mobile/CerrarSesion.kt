/*
 * Logs out on the server on a best-effort basis: any Throwable from cerrarSesion is swallowed. The
 * local token is then cleared and alLogin runs whatever the server outcome.
 */
package com.weltaza.medisupply.mobile

import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.network.AuthApiService

suspend fun cerrarSesionYVolverAlLogin(
    auth: AuthApiService,
    tokenManager: AlmacenDeToken,
    alLogin: () -> Unit
) {
    try {
        auth.cerrarSesion()
    } catch (ignorado: Throwable) {
    }

    tokenManager.clearToken()
    alLogin()
}
