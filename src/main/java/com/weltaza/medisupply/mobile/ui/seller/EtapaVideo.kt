/*
 * Lists five stages, and ordinal and values() follow declaration order.
 */
package com.weltaza.medisupply.mobile.ui.seller

/** Etapas del pipeline de subida de video a proveedor de visita. */
enum class EtapaVideo {
    COMPRIMIENDO, SUBIENDO, ESPERANDO_RED, SUBIDO, FALLIDO
}
