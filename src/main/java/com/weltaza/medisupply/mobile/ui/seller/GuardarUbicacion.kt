/*
 * Returns the Ubicacion from UbicacionDispositivo.actual and suspends the caller until that call
 * finishes.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context

internal suspend fun guardarUbicacion(context: Context): Ubicacion? =
    UbicacionDispositivo.actual(context)
