/*
 * Passes the caller's context to UbicacionDispositivo.actual, so it returns the same result as
 * guardarUbicacion.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context

internal suspend fun pedirUbicacion(context: Context): Ubicacion? =
    UbicacionDispositivo.actual(context)
