/*
 * Builds the app's whole navigation graph, starting at login and branching to seller screens
 * (orders, clients, visits, new order) or client screens (orders, visits, deliveries, new order).
 * Each destination builds its view model with `viewModel` and a `fabrica`, handing it the shared
 * services and the token store. Session expiry and every logout button end in
 * one navigation to login that clears the back stack. Dark mode is read from preferences as
 * Compose state and passed to the screens that show it, while writes are plain calls.
 */
package com.weltaza.medisupply.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import com.weltaza.medisupply.mobile.data.network.AuthApiService
import com.weltaza.medisupply.mobile.ui.client.ClientDeliveriesScreen
import com.weltaza.medisupply.mobile.ui.client.ClientOrdersScreen
import com.weltaza.medisupply.mobile.ui.client.ClientVisitsScreen
import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.client.EntregasViewModel
import com.weltaza.medisupply.mobile.ui.client.MapaDeLaEntrega
import com.weltaza.medisupply.mobile.ui.client.SeguimientoEntregaScreen
import com.weltaza.medisupply.mobile.ui.client.SeguimientoViewModel
import com.weltaza.medisupply.mobile.ui.login.LoginScreen
import com.weltaza.medisupply.mobile.ui.login.LoginViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoScreen
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.NuevoPedidoScreen
import com.weltaza.medisupply.mobile.ui.pedidos.NuevoPedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosViewModel
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoScreen
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoViewModel
import com.weltaza.medisupply.mobile.ui.productos.NuevaOrdenScreen
import com.weltaza.medisupply.mobile.ui.productos.NuevaOrdenViewModel
import com.weltaza.medisupply.mobile.ui.registro.RegistroCliente
import com.weltaza.medisupply.mobile.ui.registro.RegistroScreen
import com.weltaza.medisupply.mobile.ui.registro.RegistroViewModel
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.ClientesScreen
import com.weltaza.medisupply.mobile.ui.seller.ClientesViewModel
import com.weltaza.medisupply.mobile.ui.seller.DetalleClienteScreen
import com.weltaza.medisupply.mobile.ui.seller.DetalleClienteViewModel
import com.weltaza.medisupply.mobile.ui.seller.DetalleVisitaScreen
import com.weltaza.medisupply.mobile.ui.seller.DetalleVisitaViewModel
import com.weltaza.medisupply.mobile.ui.seller.NuevaVisitaScreen
import com.weltaza.medisupply.mobile.ui.seller.NuevaVisitaViewModel
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import com.weltaza.medisupply.mobile.ui.seller.RutaScreen
import com.weltaza.medisupply.mobile.ui.seller.RutaViewModel
import com.weltaza.medisupply.mobile.ui.seller.SellerOrdersScreen
import com.weltaza.medisupply.mobile.ui.seller.SinVideos
import com.weltaza.medisupply.mobile.ui.seller.VideosDeVisita
import com.weltaza.medisupply.mobile.ui.seller.VisitasScreen
import com.weltaza.medisupply.mobile.ui.seller.VisitasViewModel
import com.weltaza.medisupply.mobile.ui.settings.SettingsScreen
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch

@Composable
fun MediSupplyNavHost(
    authApiService: AuthApiService,
    tokenManager: AlmacenDeToken,
    clientesRepository: RegistroCliente,
    productosRepository: CatalogoProductos,
    clientesVendedorRepository: CarteraClientes,
    visitasRepository: AgendaVisitas,
    pedidosVendedorRepository: PedidosVendedor,
    carritoClienteRepository: CarritoCliente,
    entregasClienteRepository: EntregasCliente,
    appPreferences: AppPreferences,
    onLanguageChange: (String) -> Unit,
    sesionTerminada: Flow<Unit> = emptyFlow(),
    videosDeVisita: VideosDeVisita = SinVideos,
    recomendacionesVisita: RecomendacionesVisita? = null
) {
    // Collected as state so every screen that receives `isDarkMode` recomposes when the stored
    // preference changes.
    val isDarkMode = appPreferences.isDarkMode.collectAsState()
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
        // flow. While login is showing, the event is ignored.
        sesionTerminada.collect(NavDestinationCollector(navController, alLogin))
    }

    NavHost(
        navController = navController,
        startDestination = "login"
    ) {
        registrarRutas(
            authApiService, tokenManager, appPreferences, onLanguageChange, navController, isDarkMode,
            clientesRepository, pedidosVendedorRepository, clientesVendedorRepository, productosRepository,
            visitasRepository, videosDeVisita, recomendacionesVisita, entregasClienteRepository,
            carritoClienteRepository, alLogin,
        )
    }
}

/*
 * Builds the app's navigation graph by mapping each route string to a content function, and
 * supplies the content for the login destination. Every content function receives the shared
 * objects it needs, the NavHostController, and the destination's AnimatedContentScope and
 * NavBackStackEntry. Two navigation callbacks, irAPestana and aOrdenes, are created once per graph
 * build and shared by several destinations. The login content wraps each callback in remember,
 * keyed on the values it captures, so the same lambda instance survives recomposition until one of
 * those values changes.
 */

// Registers every route of the app's navigation graph; each route's content is delegated to its own composable.
internal fun NavGraphBuilder.registrarRutas(auth: AuthApiService, tokenManager: AlmacenDeToken, appPreferences: AppPreferences, onIdioma: (String) -> Unit, navController: NavHostController, isDarkMode: State<Boolean>, registro: RegistroCliente, pedidos: PedidosVendedor, cartera: CarteraClientes, catalogo: CatalogoProductos, agenda: AgendaVisitas, videos: VideosDeVisita, recomendaciones: RecomendacionesVisita?, entregas: EntregasCliente, carrito: CarritoCliente, alLogin: () -> Unit) {
        // Inside each composable block, this is the AnimatedContentScope and it is the
        // NavBackStackEntry, and both are passed unchanged to the delegate.
        composable(route = "login") {
            LoginDestino(auth, tokenManager, appPreferences, onIdioma, navController, isDarkMode, this, it)
        }
        composable(route = "registro") {
            val vm: RegistroViewModel = viewModel(factory = fabrica { RegistroViewModel(registro) })
            RegistroScreen(viewModel = vm, onVolver = popBackStackAction(navController))
        }
        // Created once for the whole graph, so seller_home, seller_clients, seller_visits,
        // client_home, client_visits and client_deliveries all receive this same instance; it
        // opens the tab destino, popping up to the home pestana, single top.
        val irAPestana: (String, String) -> Unit = { pestana, destino ->
            navController.navigate(destino) {
                popUpTo(pestana)
                launchSingleTop = true
            }
        }
        // Shared in the same way by seller_clients, seller_visits, client_visits and
        // client_deliveries; it goes back to the orders tab, the home route it receives.
        val aOrdenes: (String) -> Unit = { base ->
            navController.popBackStack(base, inclusive = false)
        }
        composable(route = "seller_home") {
            val vm: PedidosViewModel = viewModel(factory = fabrica { PedidosViewModel(pedidos) })
            SellerOrdersScreen(
                viewModel = vm,
                onPedido = { id -> navController.navigate("pedido/$id") },
                onNuevoPedido = { navController.navigate("pedido_nuevo") },
                onNavigateToSettings = { navController.navigate("settings") },
                onVisitas = { irAPestana("seller_home", "seller_visits") },
                onClientes = { irAPestana("seller_home", "seller_clients") },
            )
        }
        // Query-style arguments let this pattern match a string such as
        // "pedido_nuevo?cliente=7&visita=3". Both default to 0, so a bare "pedido_nuevo" also
        // matches.
        composable(
            route = "pedido_nuevo?cliente={cliente}&visita={visita}",
            arguments = listOf(
                navArgument("cliente") { type = NavType.IntType; defaultValue = 0 },
                navArgument("visita") { type = NavType.IntType; defaultValue = 0 },
            ),
        ) {
            nuevoPedidoDestino(pedidos, cartera, catalogo, navController, this, it)
        }
        // This is a separate path pattern from the query route above, so
        // "pedido_nuevo/producto/42" lands here and stores "42" under "id", typed by its builder.
        composable(
            route = "pedido_nuevo/producto/{id}",
            arguments = listOf(navArgument("id", ::setIdType)),
        ) {
            detalleProductoDestino(pedidos, cartera, catalogo, navController, this, it)
        }
        // Order details on this route use the same pedidos object that the seller_home,
        // pedido_nuevo and client routes receive, so they all share its state.
        composable(
            route = "pedido/{id}",
            arguments = listOf(navArgument("id", ::setIdType)),
        ) {
            detallePedidoDestino(pedidos, navController, this, it)
        }
        composable(route = "seller_clients") {
            ClientesDestino(cartera, navController, aOrdenes, irAPestana, it)
        }
        composable(route = "seller_visits") {
            VisitasDestino(agenda, navController, aOrdenes, irAPestana, it)
        }
        // Fixed paths are matched by whole segment, so "visita_nueva" never matches the
        // "visita/{id}" pattern further down.
        composable(route = "visitas_ruta") {
            pantallaRuta(agenda, navController, this, it)
        }
        composable(route = "visita_nueva") {
            pantallaNuevaVisita(agenda, cartera, navController, this, it)
        }
        composable(
            route = "visita/{id}",
            arguments = listOf(navArgument("id", ::setIdType)),
        ) {
            pantallaDetalleVisita(agenda, videos, recomendaciones, navController, this, it)
        }
        clienteDetalleDestino(cartera, navController)

        // Client destinations reuse the same pedidos, irAPestana and aOrdenes instances as the
        // seller destinations above.
        pedidosDestino(pedidos, navController, irAPestana)

        pedidoDetalleDestino(pedidos, navController)

        clienteVisitasDestino(aOrdenes, navController, irAPestana)

        // client_deliveries, client_delivery/{id} and nueva_orden.
        // nueva_orden and producto/{id} share catalogo and carrito. "producto/42" is a different
        // route from "pedido_nuevo/producto/42".
        rutasNavegacion(catalogo, entregas, carrito, navController, irAPestana, aOrdenes)

        composable(
            route = "producto/{id}",
            arguments = listOf(navArgument("id", ::setIdType)),
        ) {
            DetalleProductoRoute(catalogo, carrito, navController, it)
        }
        // This is the only destination that receives alLogin, together with auth and tokenManager.
        composable(
            route = "settings"
        ) {
            SettingsRoute(appPreferences, onIdioma, auth, tokenManager, alLogin, navController, isDarkMode, it)
        }
    }

// Content of the "login" route: builds the LoginViewModel through its factory and wires the login screen callbacks.
@Composable
private fun LoginDestino(auth: AuthApiService, tokenManager: AlmacenDeToken, appPreferences: AppPreferences, onIdioma: (String) -> Unit, navController: NavHostController, isDarkMode: State<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on both captured services, so fabrica gets the same creator lambda across
        // recompositions, and a new one only when auth or tokenManager changes.
        val crearViewModel = remember(auth, tokenManager) {
            { LoginViewModel(auth, tokenManager) }
        }
        // viewModel() stores the instance in the current ViewModelStoreOwner, which here is the
        // login back stack entry. The factory therefore runs only when that entry has no
        // LoginViewModel yet, and the same instance is returned on later recompositions.
        val loginViewModel: LoginViewModel = viewModel(factory = fabrica(crearViewModel))
        val modoOscuro = isDarkMode.value
        // Both appPreferences and onIdioma are keys because the lambda captures both. Dropping one
        // would keep an outdated capture after it changes.
        val alElegirIdioma = remember(appPreferences, onIdioma) {
            { nuevoIdioma: String ->
                appPreferences.setLanguage(nuevoIdioma)
                onIdioma(nuevoIdioma)
            }
        }
        // navController is the only captured value, so it is the only key.
        val alRegistrar = remember(navController) {
            { navController.navigate("registro") }
        }
        // Keyed only on appPreferences, the single value this lambda captures alongside its
        // enabled parameter.
        val alCambiarModoOscuro = remember(appPreferences) {
            { enabled: Boolean ->
                appPreferences.setDarkMode(enabled)
            }
        }
        // Opens the route that LoginState.Success carries ("seller_home" or "client_home") and
        // drops login from the back stack.
        val alIniciarSesion = remember(navController) {
            { ruta: String -> navController.navigate(ruta) { popUpTo("login") { inclusive = true } } }
        }
        // LoginScreen gets its view model and these stable callbacks. What happens after a
        // successful login is left to alIniciarSesion, which only has navController to act on.
        LoginScreen(
                viewModel = loginViewModel,
                onIdiomaSelected = alElegirIdioma,
                onRegistro = alRegistrar,
                isDarkMode = modoOscuro,
                onDarkModeChange = alCambiarModoOscuro,
                onLoginExitoso = alIniciarSesion,
            )
    }

/*
 * Builds the composable destinations for a new order, a product's detail within that order, and a
 * placed order's detail. Each reads its route arguments from its back stack entry, obtains a
 * ViewModel through a factory and maps screen callbacks to navigations or pops on navController.
 * The product detail needs the new-order entry to already be on the back stack, because it looks
 * that entry up and reuses its NuevoPedidoViewModel.
 */

/**
 * Flujo del pedido: el NuevoPedidoViewModel vive en la entrada del backstack de la
 * ruta del pedido; cliente y visita van como argumentos de esa ruta.
 */
@Composable
private fun nuevoPedidoDestino(
    pedidos: PedidosVendedor, cartera: CarteraClientes, catalogo: CatalogoProductos,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry,
) {
    // Inside a NavHost destination the default owner is this back stack entry, so the order's
    // state survives while the user visits product screens and returns.
    val pedido: NuevoPedidoViewModel = viewModel(factory = fabricaDelPedido(entrada, pedidos, cartera, catalogo))
    with(scope) {
    NuevoPedidoScreen(
        viewModel = pedido,
        onProducto = { id -> navController.navigate("pedido_nuevo/producto/$id") },
        onCreado = { id ->
            // limpia el flujo; el detalle no vuelve a "Nuevo pedido" al popear.
            navController.navigate("pedido/$id") {
                // popUpTo is not inclusive, so seller_home stays: seller_home, pedido_nuevo,
                // producto/5 becomes seller_home, pedido/12.
                popUpTo("seller_home")
            }
        },
        onVolver = { navController.popBackStack() },
    )
    }
}

// argumento "id" entero de las rutas de detalle.
private fun NavArgumentBuilder.argumentoId() {
    // Needed so that getInt reads the "id" argument as an integer.
    type = NavType.IntType
}

@Composable
private fun detalleProductoDestino(
    pedidos: PedidosVendedor, cartera: CarteraClientes, catalogo: CatalogoProductos,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry,
) {
    with(scope) {
    // A missing argument falls back to id 0.
    val id = entrada.arguments?.getInt("id") ?: 0
    // el detalle (hijo) comparte el scope del pedido padre (mismo backstack).
    val padre = remember(entrada) { navController.getBackStackEntry("pedido_nuevo?cliente={cliente}&visita={visita}") }
    val pedido: NuevoPedidoViewModel =
        viewModel(padre, factory = fabricaDelPedido(padre, pedidos, cartera, catalogo))
    val producto: DetalleProductoViewModel = viewModel(
        factory = fabrica { DetalleProductoViewModel(catalogo, id, pedido.pais) },
    )
    DetalleProductoScreen(
        viewModel = producto,
        onVolver = { navController.popBackStack() },
        onAgregar = { p, cantidad -> pedido.agregar(p, cantidad); navController.popBackStack() },
        // si ya está en el pedido, el +/- arranca en su cantidad actual (no en 1).
        cantidadInicial = pedido.cantidadDe(id).coerceAtLeast(1),
    )
    }
}

@Composable
private fun detallePedidoDestino(
    pedidos: PedidosVendedor,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry,
) {
    with(scope) {
    val id = entrada.arguments?.getInt("id") ?: 0
    val viewModel: DetallePedidoViewModel = viewModel(factory = fabrica { DetallePedidoViewModel(pedidos, id) })
    DetallePedidoScreen(
        viewModel = viewModel,
        onVolver = { navController.popBackStack() },
    )
    }
}

/*
 * Defines two seller destinations, for the client portfolio and the visit agenda, that each get a
 * view model built from a given data source and wire their screen's callbacks to navigation.
 * Detail routes, settings and the visit route go straight through navController. Moving to orders
 * or to the sibling tab is handed to aOrdenes and aPestana, always with "seller_home" as the first
 * argument.
 */

/**
 * Destino de la cartera de clientes del vendedor.
 */
@Composable
private fun AnimatedContentScope.ClientesDestino(
    cartera: CarteraClientes,
    navController: NavHostController,
    aOrdenes: (String) -> Unit,
    aPestana: (String, String) -> Unit,
    entry: NavBackStackEntry
) {
    // viewModel returns the instance already held by the current ViewModelStoreOwner, so the
    // lambda given to fabrica runs only when none exists and cartera is bound once, not on each
    // recomposition.
    val clientesVm = viewModel<ClientesViewModel>(
        factory = fabrica { ClientesViewModel(cartera) }
    )
    // The client id is interpolated into the route, so id "42" navigates to "cliente/42".
    ClientesScreen(
        viewModel = clientesVm,
        onCliente = { id -> navController.navigate("cliente/$id") },
        onOrdenes = { aOrdenes("seller_home") },
        onNavigateToSettings = { navController.navigate("settings") },
        onVisitas = { aPestana("seller_home", "seller_visits") }
    )
}

/**
 * Destino de la agenda de visitas del vendedor.
 */
@Composable
private fun AnimatedContentScope.VisitasDestino(
    agenda: AgendaVisitas,
    navController: NavHostController,
    aOrdenes: (String) -> Unit,
    aPestana: (String, String) -> Unit,
    entry: NavBackStackEntry
) {
    // As with the client list, agenda is captured only when this view model is first created for
    // the owner.
    val visitasVm = viewModel<VisitasViewModel>(
        factory = fabrica { VisitasViewModel(agenda) }
    )
    // This screen passes "seller_clients" to aPestana while the client screen passes
    // "seller_visits", so each one switches to the other tab.
    VisitasScreen(
        viewModel = visitasVm,
        onAgendar = { navController.navigate("visita_nueva") },
        onVisita = { id -> navController.navigate("visita/$id") },
        onOrdenes = { aOrdenes("seller_home") },
        onClientes = { aPestana("seller_home", "seller_clients") },
        onNavigateToSettings = { navController.navigate("settings") },
        onRuta = { navController.navigate("visitas_ruta") }
    )
}

/*
 * Each destination builds its ViewModel through viewModel() with a fabrica factory that injects
 * the shared AgendaVisitas and the other services, then hands it to its screen together with
 * navigation callbacks. Back actions pop the stack, and forward actions navigate by route strings
 * such as "visita/{id}" and "pedido_nuevo?cliente=…&visita=…".
 */

// Composable destination builders of the navigation graph:
// the route list, the new visit form and the visit detail screen, plus an integer argument builder.
@Composable
fun pantallaRuta(
    agenda: AgendaVisitas,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry
) {
    // The factory lambda is used only when the current ViewModel store holds no RutaViewModel yet,
    // so the same instance survives recompositions.
    val viewModel: RutaViewModel = viewModel(factory = fabrica { RutaViewModel(agenda) })
    val contexto = LocalContext.current
    RutaScreen(
        viewModel = viewModel,
        onVolver = { navController.popBackStack() },
        onVisita = { id ->
            navController.navigate("visita/$id")
        },
        onAbrirEnlace = { url ->
            try {
                // The flag lets startActivity launch from a context that is not an Activity; the
                // link opens in whatever app handles ACTION_VIEW for that URL.
                val intencion = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                contexto.startActivity(intencion)
            } catch (e: ActivityNotFoundException) {
                // Sin app que pueda abrir el enlace; se ignora.
            }
        }
    )
}

@Composable
fun pantallaNuevaVisita(
    agenda: AgendaVisitas,
    cartera: CarteraClientes,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry
) {
    val viewModel: NuevaVisitaViewModel = viewModel(
        factory = fabrica { NuevaVisitaViewModel(agenda, cartera) }
    )
    // Saving and cancelling both pop the stack, so either way the user returns to the screen that
    // opened the form.
    NuevaVisitaScreen(
        viewModel = viewModel,
        onAgendada = { navController.popBackStack() },
        onVolver = { navController.popBackStack() }
    )
}

@Composable
fun pantallaDetalleVisita(
    agenda: AgendaVisitas,
    videos: VideosDeVisita,
    recomendaciones: RecomendacionesVisita?,
    navController: NavHostController,
    scope: AnimatedContentScope,
    entrada: NavBackStackEntry
) {
    // A null arguments bundle falls back to 0, and Bundle.getInt also returns 0 for a missing key,
    // so 0 covers both cases; a route "visita/7" read as an integer gives 7.
    val idVisita = entrada.arguments?.getInt("id") ?: 0
    // idVisita is captured once, when the ViewModel is first created for this entry.
    val viewModel: DetalleVisitaViewModel = viewModel(
        factory = fabrica { DetalleVisitaViewModel(agenda, idVisita, videos, recomendaciones) }
    )
    // Creating an order passes the client and visit ids as query parameters, for example
    // "pedido_nuevo?cliente=3&visita=7".
    DetalleVisitaScreen(
        viewModel = viewModel,
        onVolver = { navController.popBackStack() },
        onCrearPedido = { idCliente, idVisitaActual ->
            navController.navigate("pedido_nuevo?cliente=$idCliente&visita=$idVisitaActual")
        }
    )
}

// Marks a navigation argument as an integer.
fun NavArgumentBuilder.argumentoEntero() {
    type = NavType.IntType
}

/*
 * Registers private navigation destinations on a NavGraphBuilder for client detail, orders, order
 * detail and client visits. Callers pass in the shared CarteraClientes or PedidosVendedor data and
 * the NavHostController. Each destination reads its route argument, builds its ViewModel through
 * fabrica, and wires screen callbacks. Those callbacks navigate by route string, pop the back
 * stack, or hand tab changes to the caller's aPestana or aOrdenes lambdas. navigate() only
 * succeeds for routes that exist in the same graph, such as "settings" and "nueva_orden".
 */

/** Detalle de un cliente de la cartera; el id llega como argumento de la ruta. */
private fun NavGraphBuilder.clienteDetalleDestino(
    cartera: CarteraClientes,
    navController: NavHostController,
) {
    // NavType.IntType parses "cliente/7" into id 7; if the arguments bundle is null, the id falls
    // back to 0.
    composable(
        route = "cliente/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) { entrada ->
        val id = entrada.arguments?.getInt("id") ?: 0
        // viewModel() is scoped to this back-stack entry, so the instance built by fabrica
        // survives recomposition and is created once per visited entry.
        val vm: DetalleClienteViewModel =
            viewModel(factory = fabrica { DetalleClienteViewModel(cartera, id) })
        DetalleClienteScreen(
            viewModel = vm,
            onVolver = { navController.popBackStack() },
        )
    }
}

/** Pedidos del cliente, con accesos a ajustes, nueva orden, detalle y las otras pestañas. */
private fun NavGraphBuilder.pedidosDestino(
    pedidos: PedidosVendedor,
    navController: NavHostController,
    aPestana: (rutaBase: String, pestanaDestino: String) -> Unit,
) {
    composable("client_home") {
        val vm: PedidosViewModel = viewModel(factory = fabrica { PedidosViewModel(pedidos) })
        // Visits and deliveries go through aPestana with base route "client_home" rather than
        // navigate(), so the caller decides how tabs switch.
        ClientOrdersScreen(
            viewModel = vm,
            alIrAjustes = { navController.navigate("settings") },
            alIrNuevaOrden = { navController.navigate("nueva_orden") },
            alVerPedido = { id -> navController.navigate("client_order/$id") },
            alVisitas = { aPestana("client_home", "client_visits") },
            alEntregas = { aPestana("client_home", "client_deliveries") },
        )
    }
}

/** Detalle de un pedido del cliente. */
private fun NavGraphBuilder.pedidoDetalleDestino(
    pedidos: PedidosVendedor,
    navController: NavHostController,
) {
    // "client_order/$id" from the orders screen lands here, using the same integer-argument
    // parsing and 0 fallback.
    composable(
        route = "client_order/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) { entrada ->
        val id = entrada.arguments?.getInt("id") ?: 0
        val vm: DetallePedidoViewModel =
            viewModel(factory = fabrica { DetallePedidoViewModel(pedidos, id) })
        // Only client screens navigate here, so this destination shows the client view.
        DetallePedidoScreen(
            viewModel = vm,
            onVolver = { navController.popBackStack() },
            delCliente = true,
        )
    }
}

/** Visitas del cliente, con accesos a sus órdenes y a las pestañas. */
private fun NavGraphBuilder.clienteVisitasDestino(
    aOrdenes: (rutaBase: String) -> Unit,
    navController: NavHostController,
    aPestana: (rutaBase: String, pestanaDestino: String) -> Unit,
) {
    composable("client_visits") {
        // onEntregas switches to "client_deliveries", the other client tab.
        ClientVisitsScreen(
            onOrdenes = { aOrdenes("client_home") },
            onNavigateToSettings = { navController.navigate("settings") },
            onEntregas = {
                aPestana("client_home", "client_deliveries")
            },
        )
    }
}

/*
 * Adds three client routes to a navigation graph, each pairing a screen with a view model built
 * from the catalogue, deliveries and cart passed in. Screens never navigate themselves: their
 * callbacks become navController calls or go to the caller's aPestana and aOrdenes lambdas.
 */

// Client destinations: deliveries list, delivery tracking and new order.
fun NavGraphBuilder.rutasNavegacion(
    catalogo: CatalogoProductos,
    entregas: EntregasCliente,
    carrito: CarritoCliente,
    navController: NavHostController,
    aPestana: (String, String) -> Unit,
    aOrdenes: (String) -> Unit,
) {
    composable(Destinos.ENTREGAS) {
        // The factory runs only when this back stack entry has no EntregasViewModel yet, so the
        // same instance survives recomposition and configuration changes.
        val entregasViewModel = viewModel<EntregasViewModel>(
            factory = fabrica { EntregasViewModel(entregas) },
        )
        // Delivery and order ids are put straight into route strings; for example, id 7 becomes
        // client_delivery/7.
        ClientDeliveriesScreen(
            viewModel = entregasViewModel,
            onNavigateToSettings = { navController.navigate("settings") },
            onSeguimiento = { id -> navController.navigate("client_delivery/$id") },
            onPedido = { id -> navController.navigate("client_order/$id") },
            onVisitas = { aPestana("client_home", "client_visits") },
            onOrdenes = { aOrdenes("client_home") },
        )
    }
    composable(
        route = Destinos.SEGUIMIENTO,
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) { entrada ->
        val id = entrada.arguments?.getInt("id") ?: 0
        // The id comes from the typed route argument and falls back to 0 if the entry has no
        // arguments. It is fixed when the view model is first created.
        val seguimientoViewModel = viewModel<SeguimientoViewModel>(
            factory = fabrica { SeguimientoViewModel(entregas, id) },
        )
        // Back pops this entry rather than navigating forward, so it returns to whichever screen
        // opened tracking.
        SeguimientoEntregaScreen(
            viewModel = seguimientoViewModel,
            onVolver = { navController.popBackStack() },
            // The screen scrolls, so the map gets a fixed height.
            mapa = { s -> MapaDeLaEntrega(s, Modifier.fillMaxWidth().height(240.dp)) },
        )
    }
    composable(Destinos.NUEVA_ORDEN) {
        val nuevaOrdenViewModel = viewModel<NuevaOrdenViewModel>(
            factory = fabrica { NuevaOrdenViewModel(catalogo, carrito) },
        )
        NuevaOrdenScreen(
            viewModel = nuevaOrdenViewModel,
            onProducto = { id -> navController.navigate("producto/$id") },
            onCreado = { id ->
                navController.navigate("client_order/$id") {
                    // Clears everything above client_home but keeps client_home itself, so Back
                    // from the new order skips the finished form.
                    popUpTo("client_home")
                }
            },
            onVolver = { volverDesdeNuevaOrden(navController) },
        )
    }
}

/** Rutas del cliente que registra rutasNavegacion. */
object Destinos {
    const val ENTREGAS = "client_deliveries"
    const val SEGUIMIENTO = "client_delivery/{id}"
    const val NUEVA_ORDEN = "nueva_orden"
}

/** Atrás desde la nueva orden del cliente: vuelve a sus pedidos (client_home). */
private fun volverDesdeNuevaOrden(navController: NavHostController) {
    navController.popBackStack("client_home", inclusive = false)
}

/*
 * Builds the destinations for product detail and settings, plus the ViewModel factories they use.
 * The detail destination reads its `id` argument and attaches the order's cart ViewModel to the
 * "nueva_orden" entry, so that entry must already be on the back stack, or getBackStackEntry
 * throws. The `fabrica` helper wraps a lambda so each ViewModel gets its dependencies from the
 * caller. Settings changes go to AppPreferences, and logout runs in a coroutine tied to the
 * composition.
 */

/**
 * Drops the Boolean from popBackStack so the lambda fits callbacks of type () -> Unit.
 */
private fun popBackStackAction(navController: NavHostController) = { navController.popBackStack(); Unit }

/** Declara el argumento `{id}` de la ruta como entero. */
private fun setIdType(navArgument: NavArgumentBuilder) { navArgument.type = NavType.IntType }

@Composable
private fun AnimatedContentScope.DetalleProductoRoute(
    catalogo: CatalogoProductos,
    carrito: CarritoCliente,
    navController: NavHostController,
    entrada: NavBackStackEntry,
) {
    // With no arguments bundle, id falls back to 0, the same value Bundle.getInt gives for a
    // missing key.
    val id = entrada.arguments?.getInt("id") ?: 0
    // El carrito de la orden se comparte con la pantalla de nueva orden (mismo back stack).
    val carritoDeLaOrden: NuevaOrdenViewModel = viewModel(
        viewModelStoreOwner = remember(entrada) { navController.getBackStackEntry("nueva_orden") },
        factory = fabrica { NuevaOrdenViewModel(catalogo, carrito) },
    )
    // Uses the default owner, this detail entry, so each opened detail gets its own ViewModel, and
    // the factory runs only when the store holds none yet.
    val viewModel: DetalleProductoViewModel = viewModel(
        factory = fabrica { DetalleProductoViewModel(catalogo, id) },
    )
    // The suggested quantity is what the cart already holds, at least 1. For example, 0 in the
    // cart gives 1 and 3 gives 3. Adding writes into the shared order ViewModel before popping
    // back.
    DetalleProductoScreen(
        viewModel = viewModel,
        onVolver = { navController.popBackStack() },
        onAgregar = { producto, cantidad ->
            carritoDeLaOrden.poner(producto, cantidad)
            navController.popBackStack()
        },
        cantidadInicial = carritoDeLaOrden.cantidadDe(id).coerceAtLeast(1),
    )
}

@Composable
private fun AnimatedContentScope.SettingsRoute(
    appPreferences: AppPreferences,
    onIdioma: (String) -> Unit,
    auth: AuthApiService,
    tokenManager: AlmacenDeToken,
    alLogin: () -> Unit,
    navController: NavHostController,
    isDarkMode: State<Boolean>,
    entrada: NavBackStackEntry,
) {
    // This scope is cancelled when the route leaves composition, which also cancels a logout still
    // running.
    val alcance = rememberCoroutineScope()
    SettingsScreen(
        language = appPreferences.language.collectAsState().value,
        isDarkMode = isDarkMode.value,
        onLanguageChange = { idioma ->
            appPreferences.setLanguage(idioma)
            onIdioma(idioma)
        },
        onDarkModeChange = { darkMode -> appPreferences.setDarkMode(darkMode) },
        onLogout = {
            alcance.launch {
                // Logs out on the server, clears the token and goes back to login, all in alcance.
                cerrarSesionYVolverAlLogin(auth, tokenManager, alLogin)
            }
        },
        onBack = { navController.popBackStack() },
    )
}

/**
 * Ignores modelClass and returns whatever crear builds. The caller must request the same type that
 * crear produces.
 */
private fun <T : ViewModel> fabrica(crear: () -> T): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V = crear() as V
}

// Fábrica del pedido: el cliente y la visita de origen se toman de los argumentos de la entrada
// y solo se usan si son positivos.
private fun fabricaDelPedido(
    entrada: NavBackStackEntry,
    pedidos: PedidosVendedor,
    cartera: CarteraClientes,
    catalogo: CatalogoProductos,
) = fabrica {
    // An absent key reads as 0, so takeIf maps it to null. For example, cliente=7 stays 7, while
    // cliente=0 or an absent key gives null.
    NuevoPedidoViewModel(
        pedidos,
        cartera,
        catalogo,
        clienteInicial = entrada.arguments?.getInt("cliente")?.takeIf { it > 0 },
        visitaId = entrada.arguments?.getInt("visita")?.takeIf { it > 0 },
    )
}
