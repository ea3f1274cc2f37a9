/*
 * Builds every dependency by hand in onCreate and hands them to MediSupplyNavHost, the only
 * composable set as content. A single TokenManager and ApiClient are shared: each repository
 * receives one service from that same ApiClient instance. AppPreferences supplies two flows, dark
 * mode and language, which the composition collects. A language change recomposes the tree with a
 * localized context and also reaches the ApiClient through onLanguageChange. Before any of this,
 * on API 37 or newer, the local-network permission may be requested.
 */
package com.weltaza.medisupply.mobile

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import com.weltaza.medisupply.mobile.data.local.TokenManager
import com.weltaza.medisupply.mobile.data.network.ApiClient
import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.registro.RegistroCliente
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.ColaDeVideos
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import com.weltaza.medisupply.mobile.ui.theme.MobileTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    // Solo se usa si el manifiesto declara ACCESS_LOCAL_NETWORK (API 37 o superior).
    // El resultado se ignora.
    private val pedirRedLocal: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * Everything here is a local of onCreate, so each Activity creation, including recreation on
     * rotation, builds a fresh ApiClient and a fresh set of repositories.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The launcher this uses is registered in a field initializer, which runs before the
        // Activity starts, as registerForActivityResult requires.
        pedirRedLocalSiSeDeclara()

        // Composition root manual: construimos dependencias y se las
        // pasamos al root composable.
        val tokenManager = TokenManager(applicationContext)
        // The ApiClient and MediSupplyNavHost receive the same TokenManager instance, so both see
        // the same stored token.
        val apiClient = ApiClient(tokenManager)
        val appPreferences = AppPreferences(applicationContext)

        val clientes = RegistroCliente(apiClient.clientesApiService)
        val productosCatalogo = CatalogoProductos(apiClient.productosApiService)
        // Flujo de vendedor.
        val clientesVendedor = CarteraClientes(apiClient.clientesApiService)
        val visitasAgenda = AgendaVisitas(apiClient.visitasApiService)
        val pedidosVendedor = PedidosVendedor(apiClient.pedidosApiService)
        // Flujo del cliente: carrito y entregas.
        val carritoCliente = CarritoCliente(apiClient.carritoApiService)
        val entregasCliente = EntregasCliente(apiClient.entregasApiService)
        // Cola local de videos de visita.
        val colaVideos = ColaDeVideos(applicationContext)
        // Recomendaciones de una visita.
        val recomendacionesVisita = RecomendacionesVisita(apiClient.evidenciasApiService)

        // Inicializa el idioma del cliente de API con el valor guardado, sin
        // esperar a que el Flow emita.
        apiClient.currentLanguage = appPreferences.language.value

        // The two collectAsState reads make this block recompose whenever dark mode or language
        // changes in AppPreferences.
        setContent {
            val isDarkMode by appPreferences.isDarkMode.collectAsState()
            val currentLang by appPreferences.language.collectAsState()

            // Aplicamos el idioma en toda la app sin recrear el Activity.
            // 1) Locale por defecto.
            // 2) Contexto localizado + Configuration compartida: lo consumen las
            //    cadenas traducidas (stringResource/LocalContext).
            val locale = Locale.Builder().setLanguage(currentLang).build()
            // setDefault changes the process-wide default on every recomposition of this block, so
            // it also affects formatting outside Compose that relies on the default locale.
            Locale.setDefault(locale)

            val baseConfiguration = LocalConfiguration.current
            // Copying the current Configuration keeps screen size, night mode and the other fields
            // and replaces only the locale. For example, with currentLang "es", string lookups
            // resolve Spanish resources first and fall back to the defaults.
            val configuration = Configuration(baseConfiguration).apply { setLocale(locale) }
            val context = LocalContext.current
            val localizedContext = context.createConfigurationContext(configuration)

            // Overriding both locals means stringResource and anything below that reads
            // LocalConfiguration use the chosen language. The localized context is not the
            // Activity, so the Activity's result registry (camera and permission launchers) is
            // provided as well.
            CompositionLocalProvider(
                LocalContext provides localizedContext,
                LocalConfiguration provides configuration,
                LocalActivityResultRegistryOwner provides this@MainActivity,
            ) {
                MobileTheme(isDarkMode, false) {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        MediSupplyNavHost(
                            authApiService = apiClient.authApiService,
                            tokenManager = tokenManager,
                            clientesRepository = clientes,
                            productosRepository = productosCatalogo,
                            clientesVendedorRepository = clientesVendedor,
                            visitasRepository = visitasAgenda,
                            pedidosVendedorRepository = pedidosVendedor,
                            carritoClienteRepository = carritoCliente,
                            entregasClienteRepository = entregasCliente,
                            appPreferences = appPreferences,
                            onLanguageChange = { lang -> apiClient.currentLanguage = lang },
                            sesionTerminada = apiClient.sesionTerminada,
                            videosDeVisita = colaVideos,
                            recomendacionesVisita = recomendacionesVisita,
                        )
                    }
                }
            }
        }
    }

    private fun pedirRedLocalSiSeDeclara() {
        // This guard also keeps the PackageInfoFlags overload, which needs API 33, from running on
        // older devices.
        if (Build.VERSION.SDK_INT < 37) return
        val permiso = "android.permission.ACCESS_LOCAL_NETWORK"
        // requestedPermissions can be null when the manifest requests no permissions. orEmpty
        // turns that into an empty array, so the membership check below is simply false.
        val declarados = packageManager
            .getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
            )
            .requestedPermissions
            .orEmpty()
        // Both conditions must hold. A permission that is already granted, or one missing from the
        // manifest, shows no dialog.
        if (permiso in declarados &&
            ContextCompat.checkSelfPermission(this, permiso) != PackageManager.PERMISSION_GRANTED
        ) {
            pedirRedLocal.launch(permiso)
        }
    }
}
