/*
 * Builds the destinations for product detail and settings, plus the ViewModel factories they use.
 * The detail destination reads its `id` argument and attaches the order's cart ViewModel to the
 * "nueva_orden" entry, so that entry must already be on the back stack, or getBackStackEntry
 * throws. The `fabrica` helper wraps a lambda so each ViewModel gets its dependencies from the
 * caller. Settings changes go to AppPreferences, and logout runs in a coroutine tied to the
 * composition.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType

import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.local.AppPreferences
import com.weltaza.medisupply.mobile.data.network.AuthApiService
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.pedidos.NuevoPedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoScreen
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoViewModel
import com.weltaza.medisupply.mobile.ui.productos.NuevaOrdenViewModel
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.settings.SettingsScreen

import kotlinx.coroutines.launch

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
        onBack = { navController.popBackStack() },
        onAgregarAlCarrito = { producto, cantidad ->
            carritoDeLaOrden.poner(producto, cantidad)
            navController.popBackStack()
        },
        cantidadInicialSugerida = carritoDeLaOrden.cantidadDe(id).coerceAtLeast(1),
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
    isDarkModeDelegate: State<Boolean>,
    entrada: NavBackStackEntry,
) {
    // This scope is cancelled when the route leaves composition, which also cancels a logout still
    // running.
    val alcance = rememberCoroutineScope()
    SettingsScreen(
        language = appPreferences.language.collectAsState().value,
        isDarkMode = isDarkModeDelegate.value,
        onLanguageChange = { idioma ->
            appPreferences.setLanguage(idioma)
            onIdioma(idioma)
        },
        onDarkModeChange = { darkMode -> appPreferences.setDarkMode(darkMode) },
        onLogout = {
            alcance.launch {
                // The CerrarSesion is built and invoked at once inside the launched coroutine, so
                // its work runs in alcance.
                CerrarSesion(
                    tokenRepository = tokenManager,
                    sessionCleaner = { borrarSesionLocal(auth, alLogin) },
                )()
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
        cliente = entrada.arguments?.getInt("cliente")?.takeIf { it > 0 },
        origenVisita = entrada.arguments?.getInt("visita")?.takeIf { it > 0 },
    )
}
