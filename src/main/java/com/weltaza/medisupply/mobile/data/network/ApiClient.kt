/*
 * Builds one OkHttp client carrying the app's header interceptor, wraps it in a Retrofit instance
 * with a Gson converter, and exposes one service proxy per backend area. The interceptor reads
 * currentLanguage through a lambda on every request, so assigning it takes effect without
 * rebuilding anything. A 401 seen by the interceptor reaches observers through sesionTerminada.
 * Property initializers run in declaration order, so okHttpClient must stay above retrofit, and
 * retrofit above the services; otherwise retrofit.create would run on an uninitialized field.
 */
package com.weltaza.medisupply.mobile.data.network

import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Entry point to backend APIs (this is not a generic network client).
 * Centralizes OkHttp + Retrofit setup so services stay focused on API concerns.
 */
class ApiClient(private val tokenManager: AlmacenDeToken) {
    // The app's current language; read by the interceptor so changing it at runtime
    // takes effect on the next request.
    var currentLanguage: String = "es"

    // Emits when a forceful logout is required (401 from the backend).
    private val terminada = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /**
     * With no replay, collectors only see logouts signalled while they are subscribed.
     * extraBufferCapacity = 1 lets the interceptor's non-suspending tryEmit hand one event to a
     * busy collector; a second 401 before it is consumed is dropped.
     */
    val sesionTerminada: SharedFlow<Unit> = terminada

    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(
            CabecerasDeLaApp(
                tokens = tokenManager,
                idioma = { currentLanguage },
                agente = agenteDeLaApp(),
                alTerminarLaSesion = { terminada.tryEmit(Unit) }
            )
        )
        .build()

    private val retrofit: Retrofit = Retrofit.Builder()
        // The system property medisupply.api.url points the app at another server (one on this
        // machine, for instance); without it the staging backend is used.
        .baseUrl(System.getProperty("medisupply.api.url") ?: "https://api.staging.example/")
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * The proxies are created once, here, and all share the one client and interceptor.
     */
    val authApiService: AuthApiService = retrofit.create(AuthApiService::class.java)

    val productosApiService: ProductosApiService = retrofit.create(ProductosApiService::class.java)

    val clientesApiService: ClientesApiService = retrofit.create(ClientesApiService::class.java)

    val visitasApiService: VisitasApiService = retrofit.create(VisitasApiService::class.java)

    val pedidosApiService: PedidosApiService = retrofit.create(PedidosApiService::class.java)

    val carritoApiService: CarritoApiService = retrofit.create(CarritoApiService::class.java)

    val entregasApiService: EntregasApiService = retrofit.create(EntregasApiService::class.java)

    val evidenciasApiService: EvidenciasApiService = retrofit.create(EvidenciasApiService::class.java)
}
