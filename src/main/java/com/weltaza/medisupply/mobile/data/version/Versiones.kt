/*
 * Exposes the build's mobile version and target environment as fixed getters, and formats a
 * one-line version summary from whichever versions the caller knows.
 */
package com.weltaza.medisupply.mobile.data.version

/**
 * Versión de cada aplicación del ecosistema.
 */
object Versiones {
    /** Versión de la app móvil. */
    val mobile: String get() = "0.30.2+5b7511f0"

    /** Ambiente al que apunta el build. */
    val entorno: String get() = "staging"

    /**
     * Línea compacta `entorno · mobile … · api … · database …`. Las versiones
     * que no se conocen se omiten; no se inventan.
     */
    fun linea(
        entorno: String,
        mobile: String,
        api: String? = null,
        database: String? = null,
    ): String {
        // Null or blank versions are dropped before joining, e.g. linea("staging", "1.0", api =
        // "") gives "staging · mobile 1.0".
        val piezas = listOf(
            "mobile" to mobile,
            "api" to api,
            "database" to database,
        )
            .filter { (_, version) -> !version.isNullOrBlank() }
            .map { (etiqueta, version) -> "$etiqueta $version" }
        return (listOf(entorno) + piezas).joinToString(" · ")
    }
}
