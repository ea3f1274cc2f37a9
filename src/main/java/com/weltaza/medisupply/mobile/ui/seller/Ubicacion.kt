package com.weltaza.medisupply.mobile.ui.seller

/** Ubicación geográfica: latitud y longitud. */
data class Ubicacion(val latitud: Double, val longitud: Double)
