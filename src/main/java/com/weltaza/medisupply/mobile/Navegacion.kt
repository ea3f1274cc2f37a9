/*
 * Builds the app's whole navigation graph, starting at login and branching to seller screens
 * (portfolio, agenda, new order, guided order) or client screens (catalog, cart). Each destination
 * builds its view model with `remember`, handing it the shared services, the token store and a
 * connectivity check made from the current context. Session expiry and every logout button end in
 * one navigation to login that clears the back stack. Dark mode is read from preferences as
 * Compose state and passed to the screens that show it, while writes run in a background
 * coroutine.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import androidx.navigation.navDeepLink
import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import com.weltaza.medisupply.mobile.data.network.AuthApiService
import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.registro.RegistroCliente
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import com.weltaza.medisupply.mobile.ui.seller.SinVideos
import com.weltaza.medisupply.mobile.ui.seller.VideosDeVisita
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

private const val NUEVA_ORDEN = "nueva_orden"
/**
 * Visit is an optional query argument: cliente "c7" with no visit builds
 * "pedido_nuevo?cliente=c7&visita=", which the destination turns back into a null visit id.
 */
private const val PEDIDO_NUEVO = "pedido_nuevo?cliente={cliente}&visita={visita}"

@Composable
fun MediSupplyNavHost(
    auth: AuthApiService,
    tokenManager: AlmacenDeToken,
    registro: RegistroCliente,
    catalogo: CatalogoProductos,
    cartera: CarteraClientes,
    agenda: AgendaVisitas,
    pedidos: PedidosVendedor,
    carrito: CarritoCliente,
    entregas: EntregasCliente,
    appPreferences: AppPreferences,
    onIdioma: (String) -> Unit,
    sesionTerminada: Flow<Unit> = emptyFlow(),
    videos: VideosDeVisita = SinVideos,
    recomendaciones: RecomendacionesVisita? = null
) {
    // Collected as state so every screen that receives `isDarkMode` recomposes when the stored
    // preference changes.
    val isDarkMode by appPreferences.isDarkMode().collectAsState()
    val navController = rememberNavController()

    // Keyed on the controller so the same lambda instance is reused across recompositions;
    // `popUpTo(0)` with inclusive pops every entry, leaving login as the only screen on the stack.
    val alLogin = remember(navController) {
        {
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        }
    }

    // Al terminar la sesión se vuelve al login.
    LaunchedEffect(sesionTerminada) {
        // Runs for as long as the host stays composed and restarts if a different flow is passed;
        // the default `emptyFlow()` never emits, so nothing happens without a caller-supplied
        // flow.
        sesionTerminada.collect { alLogin() }
    }

    NavHost(
        navController = navController,
        startDestination = "login"
    ) {
        composable("login") {
            val ctx = LocalContext.current
            // The view model lives only while this destination stays composed, so leaving and
            // reopening the route builds a fresh one.
            val vm = remember { LoginViewModel(auth, tokenManager, ConectividadAndroid(ctx)) }
            LoginPantalla(
                vm = vm,
                alInicioVendedor = { navController.navigate("inicio_vendedor") { popUpTo("login") { inclusive = true } } },
                alInicioCliente = { navController.navigate("inicio_cliente") { popUpTo("login") { inclusive = true } } },
                alRegistro = { navController.navigate("registro") },
                isDarkMode = isDarkMode,
                onToggleDarkMode = { dark ->
                    CoroutineScope(Dispatchers.IO).launch { appPreferences.setDarkMode(dark) }
                },
                onIdioma = onIdioma
            )
        }

        composable("registro") {
            val ctx = LocalContext.current
            val vm = remember {
                RegistroClienteViewModel(
                    registro = registro,
                    sesion = SesionDeTokens(tokenManager),
                    savedStateHandle = it.savedStateHandle,
                    conectividad = ConectividadAndroid(ctx)
                )
            }
            RegistroClientePantalla(
                vm = vm,
                alInicioCliente = { navController.navigate("inicio_cliente") { popUpTo("login") { inclusive = true } } },
                alLogin = { navController.navigate("login") { popUpTo("login") { inclusive = true } } }
            )
        }

        composable("inicio_vendedor") {
            val ctx = LocalContext.current
            val vm = remember { CarteraViewModel(cartera, tokenManager, ConectividadAndroid(ctx)) }
            CarteraPantalla(
                vm = vm,
                alCrearOrden = { navController.navigate("nueva_orden") },
                alAgenda = { navController.navigate("agenda_visitas") },
                alCerrarSesion = alLogin,
                isDarkMode = isDarkMode
            )
        }

        composable(NUEVA_ORDEN) {
            val ctx = LocalContext.current
            // A separate `CarteraViewModel` from the one on the seller home, so the two screens do
            // not share loaded data.
            val vm = remember { CarteraViewModel(cartera, tokenManager, ConectividadAndroid(ctx)) }
            NuevaOrdenPantalla(
                vm = vm,
                catalogo = catalogo,
                pedidos = pedidos,
                tokenManager = tokenManager,
                alVolver = { navController.popBackStack() }
            )
        }

        composable(
            route = "agenda_visitas",
            deepLinks = listOf(navDeepLink { uriPattern = "$DEEP_LINK_URI/agenda_visitas" })
        ) {
            val ctx = LocalContext.current
            val vm = remember { AgendaViewModel(agenda, tokenManager, ConectividadAndroid(ctx)) }
            AgendaVisitasPantalla(
                vm = vm,
                dia = pedidos.horarioLaboral.diaActual(),
                alVolver = { navController.popBackStack() },
                alPedido = { clienteId, visitaId ->
                    navController.navigate("pedido_nuevo?cliente=$clienteId&visita=${visitaId ?: ""}")
                }
            )
        }

        composable(
            route = PEDIDO_NUEVO,
            arguments = listOf(
                navArgument("cliente") { type = NavType.StringType },
                navArgument("visita") {
                    type = NavType.StringType
                    defaultValue = ""
                    // Nullable with an empty default so the route still resolves when `visita` is
                    // absent or empty.
                    nullable = true
                }
            )
        ) { entrada ->
            val ctx = LocalContext.current
            val clienteId = entrada.arguments?.getString("cliente").orEmpty()
            // Blank becomes null, so an empty query value and a missing one both reach the screen
            // as "no visit".
            val visitaId = entrada.arguments?.getString("visita")?.takeIf { it.isNotBlank() }
            val carteraVm = remember { CarteraViewModel(cartera, tokenManager, ConectividadAndroid(ctx)) }
            val pedidoVm = remember { PedidoGuiadoViewModel(pedidos, tokenManager) }
            val recomendacionesVm = remember {
                // `recomendaciones` may be null and is passed through as is.
                RecomendacionesRapidasViewModel(recomendaciones, tokenManager, ConectividadAndroid(ctx))
            }
            PedidoGuiadoPantalla(
                vm = pedidoVm,
                clienteId = clienteId,
                visitaId = visitaId,
                dia = pedidos.horarioLaboral.diaActual(),
                carteraVm = carteraVm,
                catalogo = catalogo,
                recomendacionesVm = recomendacionesVm,
                alVolver = { navController.popBackStack() }
            )
        }

        // Entrada por enlace profundo: abre directo la agenda; al volver se va al login.
        composable(
            route = "inicio_vendedor_enlace",
            deepLinks = listOf(navDeepLink { uriPattern = DEEP_LINK_URI })
        ) {
            val ctx = LocalContext.current
            val vm = remember { AgendaViewModel(agenda, tokenManager, ConectividadAndroid(ctx)) }
            AgendaVisitasPantalla(
                vm = vm,
                dia = pedidos.horarioLaboral.diaActual(),
                alVolver = {
                    navController.navigate("login") { popUpTo("inicio_vendedor_enlace") { inclusive = true } }
                },
                alPedido = { clienteId, visitaId ->
                    navController.navigate("pedido_nuevo?cliente=$clienteId&visita=${visitaId ?: ""}")
                }
            )
        }

        composable("inicio_cliente") {
            val ctx = LocalContext.current
            val vm = remember { CatalogoViewModel(catalogo, tokenManager, ConectividadAndroid(ctx)) }
            // Logout on the client home reuses `alLogin`, which also clears the back stack.
            CatalogoPantalla(vm = vm, alCarrito = { navController.navigate("carrito") }, alCerrarSesion = alLogin, isDarkMode = isDarkMode)
        }

        composable("carrito") {
            val ctx = LocalContext.current
            val vm = remember { CarritoViewModel(carrito, tokenManager, ConectividadAndroid(ctx)) }
            // Back pops to whatever entry opened the cart, normally the client catalog.
            CarritoPantalla(vm = vm, entregas = entregas, alVolver = { navController.popBackStack() })
        }
    }
}
