/*
 * Factories that build the compressor and the evidence API from a Context. SubirVideoWorker calls
 * api with its applicationContext on every run, so reassigning a lambda changes what later runs
 * use.
 */
package com.weltaza.medisupply.mobile.ui.seller

import android.content.Context
import com.weltaza.medisupply.mobile.data.local.TokenManager
import com.weltaza.medisupply.mobile.data.network.ApiClient
import com.weltaza.medisupply.mobile.data.network.EvidenciasApiService

/**
 * Los servicios que el trabajador de segundo plano construye por su cuenta (Application.context).
 * Son var para poder reemplazarlos.
 */
object ServiciosDeVideo {
    var compresor: (Context) -> Compresor = { CompresorMedia3(it) }
    var api: (Context) -> EvidenciasApiService = { ApiClient(TokenManager(it)).evidenciasApiService }
}
