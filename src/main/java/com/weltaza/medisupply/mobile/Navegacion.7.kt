/*
 * Adds three client routes to a navigation graph, each pairing a screen with a view model built
 * from the catalogue, deliveries and cart passed in. Screens never navigate themselves: their
 * callbacks become navController calls or go to the caller's aPestana and aOrdenes lambdas.
 */
package com.weltaza.medisupply.mobile

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.weltaza.medisupply.mobile.ui.client.ClientDeliveriesScreen
import com.weltaza.medisupply.mobile.ui.client.EntregasCliente
import com.weltaza.medisupply.mobile.ui.client.EntregasViewModel
import com.weltaza.medisupply.mobile.ui.client.SeguimientoEntregaScreen
import com.weltaza.medisupply.mobile.ui.client.SeguimientoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.CarritoCliente
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.NuevaOrdenScreen
import com.weltaza.medisupply.mobile.ui.productos.NuevaOrdenViewModel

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
            alClickAjustes = { navController.navigate("settings") },
            alClickEntrega = { id -> navController.navigate("client_delivery/$id") },
            alClickOrden = { id -> navController.navigate("client_order/$id") },
            alClickVisitas = { aPestana("client_home", "client_visits") },
            alClickPedidos = { aOrdenes("client_home") },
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
            alVolver = { navController.popBackStack() },
        )
    }
    composable(Destinos.NUEVA_ORDEN) {
        val nuevaOrdenViewModel = viewModel<NuevaOrdenViewModel>(
            factory = fabrica { NuevaOrdenViewModel(catalogo, carrito) },
        )
        NuevaOrdenScreen(
            viewModel = nuevaOrdenViewModel,
            alClickProducto = { id -> navController.navigate("producto/$id") },
            alOrdenCreada = { id ->
                navController.navigate("client_order/$id") {
                    // Clears everything above client_home but keeps client_home itself, so Back
                    // from the new order skips the finished form.
                    popUpTo("client_home")
                }
            },
            alVolver = { volverDesdeNuevaOrden(navController) },
        )
    }
}
