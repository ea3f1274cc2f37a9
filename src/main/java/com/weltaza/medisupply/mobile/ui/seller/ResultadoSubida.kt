/*
 * Outcomes of sending evidence: sent, failed with a reason text, or retry.
 */
package com.weltaza.medisupply.mobile.ui.seller

/** Estado del envío de la evidencia. */
sealed class ResultadoSubida {
    object Subida : ResultadoSubida()
    data class Fallo(val motivo: String) : ResultadoSubida()

    object Reintentar : ResultadoSubida()
}
