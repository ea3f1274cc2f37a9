package com.weltaza.medisupply.mobile.ui.seller

/**
 * Un video a la espera de subirse a la visita. [motivo] explica por qué falló, si falló.
 */
data class VideoPendiente(
    val clave: String,
    val etapa: EtapaVideo,
    val motivo: String? = null,
)
