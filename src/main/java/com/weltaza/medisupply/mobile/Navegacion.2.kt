/*
 * Builds the app's navigation graph by mapping each route string to a content function, and
 * supplies the content for the login destination. Every content function receives the shared
 * objects it needs, the NavHostController, and the destination's AnimatedContentScope and
 * NavBackStackEntry. Two navigation callbacks, irAPestana and verOrden, are created once per graph
 * build and shared by several destinations. The login content wraps each callback in remember,
 * keyed on the values it captures, so the same lambda instance survives recomposition until one of
 * those values changes.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import androidx.navigation.navArgument

import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import com.weltaza.medisupply.mobile.data.network.AuthApiService
import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.login.LoginScreen
import com.weltaza.medisupply.mobile.ui.login.LoginViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.registro.RegistroCliente
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import com.weltaza.medisupply.mobile.ui.seller.VideosDeVisita

// Registers every route of the app's navigation graph; each route's content is delegated to its own composable.
internal fun NavGraphBuilder.mediSupplyNavHostLambda201Lambda200(auth: AuthApiService, tokenManager: AlmacenDeToken, appPreferences: AppPreferences, onIdioma: (String) -> Unit, navController: NavHostController, isDarkMode: State<Boolean>, registro: RegistroCliente, pedidos: PedidosVendedor, cartera: CarteraClientes, catalogo: CatalogoProductos, agenda: AgendaVisitas, videos: VideosDeVisita, recomendaciones: RecomendacionesVisita, entregas: EntregasCliente, carrito: CarritoCliente, alLogin: () -> Unit) {
        // Inside each composable block, this is the AnimatedContentScope and it is the
        // NavBackStackEntry, and both are passed unchanged to the delegate.
        composable(route = "login") {
            mediSupplyNavHostLambda201Lambda200Lambda22(auth, tokenManager, appPreferences, onIdioma, navController, isDarkMode, this, it)
        }
        composable(route = "registro") {
            mediSupplyNavHostLambda201Lambda200Lambda27(registro, navController, this, it)
        }
        // Created once for the whole graph, so seller_home, seller_clients, seller_visits,
        // client_home, client_visits and client_deliveries all receive this same instance; it
        // forwards the pestana and destino strings with navController.
        val irAPestana: (String, String) -> Unit = { pestana, destino ->
            mediSupplyNavHostLambda201Lambda200Lambda29(navController, pestana, destino)
        }
        // Shared in the same way by seller_clients, seller_visits, client_visits and
        // client_deliveries; it forwards the id with navController.
        val verOrden: (String) -> Unit = { id ->
            mediSupplyNavHostLambda201Lambda200Lambda30(navController, id)
        }
        composable(route = "seller_home") {
            mediSupplyNavHostLambda201Lambda200Lambda43(pedidos, navController, irAPestana, this, it)
        }
        // Query-style arguments let this pattern match a string such as
        // "pedido_nuevo?cliente=7&visita=3". Whether a bare "pedido_nuevo" also matches depends on
        // the defaults or nullability set by the builders passed to navArgument.
        composable(
            route = "pedido_nuevo?cliente={cliente}&visita={visita}",
            arguments = listOf(
                navArgument("cliente", ::mediSupplyNavHostLambda201Lambda200Lambda44),
                navArgument("visita", ::mediSupplyNavHostLambda201Lambda200Lambda45),
            ),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda53(pedidos, cartera, catalogo, navController, this, it)
        }
        // This is a separate path pattern from the query route above, so
        // "pedido_nuevo/producto/42" lands here and stores "42" under "id", typed by its builder.
        composable(
            route = "pedido_nuevo/producto/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda54)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda62(pedidos, cartera, catalogo, navController, this, it)
        }
        // Order details on this route use the same pedidos object that the seller_home,
        // pedido_nuevo and client routes receive, so they all share its state.
        composable(
            route = "pedido/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda63)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda68(pedidos, navController, this, it)
        }
        composable(route = "seller_clients") {
            mediSupplyNavHostLambda201Lambda200Lambda79(cartera, navController, verOrden, irAPestana, this, it)
        }
        composable(route = "seller_visits") {
            mediSupplyNavHostLambda201Lambda200Lambda94(agenda, navController, verOrden, irAPestana, this, it)
        }
        // Fixed paths are matched by whole segment, so "visita_nueva" never matches the
        // "visita/{id}" pattern further down.
        composable(route = "visitas_ruta") {
            mediSupplyNavHostLambda201Lambda200Lambda103(agenda, navController, this, it)
        }
        composable(route = "visita_nueva") {
            mediSupplyNavHostLambda201Lambda200Lambda110(agenda, cartera, navController, this, it)
        }
        composable(
            route = "visita/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda111)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda118(agenda, videos, recomendaciones, navController, this, it)
        }
        composable(
            route = "cliente/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda119)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda124(cartera, navController, this, it)
        }

        // Client destinations reuse the same pedidos, irAPestana and verOrden instances as the
        // seller destinations above.
        composable(route = "client_home") {
            mediSupplyNavHostLambda201Lambda200Lambda137(pedidos, navController, irAPestana, this, it)
        }

        composable(
            route = "client_order/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda138)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda143(pedidos, navController, this, it)
        }

        composable(route = "client_visits") {
            mediSupplyNavHostLambda201Lambda200Lambda150(verOrden, navController, irAPestana, this, it)
        }

        composable(route = "client_deliveries") {
            mediSupplyNavHostLambda201Lambda200Lambda163(entregas, navController, irAPestana, verOrden, this, it)
        }

        composable(
            route = "client_delivery/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda164)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda169(entregas, navController, this, it)
        }

        // nueva_orden and producto/{id} share catalogo and carrito. "producto/42" is a different
        // route from "pedido_nuevo/producto/42".
        composable(route = "nueva_orden") {
            mediSupplyNavHostLambda201Lambda200Lambda179(catalogo, carrito, navController, this, it)
        }

        composable(
            route = "producto/{id}",
            arguments = listOf(navArgument("id", ::mediSupplyNavHostLambda201Lambda200Lambda180)),
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda190(catalogo, carrito, navController, this, it)
        }
        // This is the only destination that receives alLogin, together with auth and tokenManager.
        composable(
            route = "settings"
        ) {
            mediSupplyNavHostLambda201Lambda200Lambda199(appPreferences, onIdioma, auth, tokenManager, alLogin, navController, isDarkMode, this, it)
        }
    }

// Content of the "login" route: builds the LoginViewModel through its factory and wires the login screen callbacks.
@Composable
private fun mediSupplyNavHostLambda201Lambda200Lambda22(auth: AuthApiService, tokenManager: AlmacenDeToken, appPreferences: AppPreferences, onIdioma: (String) -> Unit, navController: NavHostController, isDarkMode: State<Boolean>, scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Keyed on both captured services, so fabrica gets the same creator lambda across
        // recompositions, and a new one only when auth or tokenManager changes.
        val crearViewModel = remember(auth, tokenManager) {
            { mediSupplyNavHostLambda201Lambda200Lambda22Lambda7Lambda6(auth, tokenManager) }
        }
        // viewModel() stores the instance in the current ViewModelStoreOwner, which here is the
        // login back stack entry. The factory therefore runs only when that entry has no
        // LoginViewModel yet, and the same instance is returned on later recompositions.
        val loginViewModel: LoginViewModel = viewModel(factory = fabrica(crearViewModel))
        val modoOscuro = mediSupplyNavHostLambda0(isDarkMode)
        // Both appPreferences and onIdioma are keys because the lambda captures both. Dropping one
        // would keep an outdated capture after it changes.
        val alElegirIdioma = remember(appPreferences, onIdioma) {
            { nuevoIdioma: String ->
                mediSupplyNavHostLambda201Lambda200Lambda22Lambda9Lambda8(appPreferences, onIdioma, nuevoIdioma)
            }
        }
        // navController is the only captured value, so it is the only key.
        val alRegistrar = remember(navController) {
            { mediSupplyNavHostLambda201Lambda200Lambda22Lambda13Lambda12(navController) }
        }
        val alRecuperar = remember(navController) {
            { mediSupplyNavHostLambda201Lambda200Lambda22Lambda17Lambda16(navController) }
        }
        // Keyed only on appPreferences, the single value this lambda captures alongside its
        // enabled parameter.
        val alCambiarModoOscuro = remember(appPreferences) {
            { enabled: Boolean ->
                mediSupplyNavHostLambda201Lambda200Lambda22Lambda19Lambda18(appPreferences, enabled)
            }
        }
        val alIniciarSesion = remember(navController) {
            { mediSupplyNavHostLambda201Lambda200Lambda22Lambda21Lambda20(navController) }
        }
        // LoginScreen gets its view model and these stable callbacks. What happens after a
        // successful login is left to alIniciarSesion, which only has navController to act on.
        LoginScreen(
                viewModel = loginViewModel,
                onIdiomaSelected = alElegirIdioma,
                onRegistro = alRegistrar,
                onRecuperar = alRecuperar,
                isDarkMode = modoOscuro,
                onDarkModeChange = alCambiarModoOscuro,
                onLoginExitoso = alIniciarSesion,
            )
    }
