/*
 * Registers private navigation destinations on a NavGraphBuilder for client detail, orders, order
 * detail and client visits. Callers pass in the shared CarteraClientes or PedidosVendedor data and
 * the NavHostController. Each destination reads its route argument, builds its ViewModel through
 * fabrica, and wires screen callbacks. Those callbacks navigate by route string, pop the back
 * stack, or hand tab changes to the caller's aPestana or aOrdenes lambdas. navigate() only
 * succeeds for routes that exist in the same graph, such as "settings" and "nueva_orden".
 */
package com.weltaza.medisupply.mobile

import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.weltaza.medisupply.mobile.ui.client.ClientOrdersScreen
import com.weltaza.medisupply.mobile.ui.client.ClientVisitsScreen
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoScreen
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosViewModel
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.DetalleClienteScreen
import com.weltaza.medisupply.mobile.ui.seller.DetalleClienteViewModel

/** Detalle de un cliente de la cartera; el id llega como argumento de la ruta. */
private fun NavGraphBuilder.clienteDetalleDestino(
    cartera: CarteraClientes,
    navController: NavHostController,
) {
    // NavType.IntType parses "client/7" into id 7; if the arguments bundle is null, the id falls
    // back to 0.
    composable(
        route = "client/{id}",
        arguments = listOf(navArgument("id") { type = NavType.IntType }),
    ) { entrada ->
        val id = entrada.arguments?.getInt("id") ?: 0
        // viewModel() is scoped to this back-stack entry, so the instance built by fabrica
        // survives recomposition and is created once per visited entry.
        val vm: DetalleClienteViewModel =
            viewModel(factory = fabrica { DetalleClienteViewModel(cartera, id) })
        DetalleClienteScreen(
            viewModel = vm,
            alVolver = { navController.popBackStack() },
        )
    }
}

/** Pedidos del cliente, con accesos a ajustes, nueva orden, detalle y las otras pestañas. */
private fun NavGraphBuilder.pedidosDestino(
    pedidos: PedidosVendedor,
    navController: NavHostController,
    aPestana: (rutaBase: String, pestanaDestino: String) -> Unit,
) {
    composable("orders") {
        val vm: PedidosViewModel = viewModel(factory = fabrica { PedidosViewModel(pedidos) })
        // Visits and deliveries go through aPestana with base route "client_home" rather than
        // navigate(), so the caller decides how tabs switch.
        ClientOrdersScreen(
            viewModel = vm,
            alIrAjustes = { navController.navigate("settings") },
            alIrNuevaOrden = { navController.navigate("nueva_orden") },
            alVerCliente = { id -> navController.navigate("client_order/$id") },
            alVisitas = { aPestana("client_home", "client_visits") },
            alEntregas = { aPestana("client_home", "client_deliveries") },
        )
    }
}

/** Detalle de un pedido de la cartera (vendedor). */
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
        // esVendedor is always true for this destination, whichever screen navigated here.
        DetallePedidoScreen(
            viewModel = vm,
            alVolver = { navController.popBackStack() },
            esVendedor = true,
        )
    }
}

/** Visitas del cliente, con accesos a sus órdenes y a las pestañas. */
private fun NavGraphBuilder.clienteOrdenesDestino(
    aOrdenes: (rutaBase: String) -> Unit,
    navController: NavHostController,
    aPestana: (rutaBase: String, pestanaDestino: String) -> Unit,
) {
    composable("client_visits") {
        // alPestana always reports "client_visits", the tab this screen belongs to.
        ClientVisitsScreen(
            alAbrirOrdenes = { aOrdenes("client_home") },
            alVolver = { navController.popBackStack() },
            alPestana = {
                aPestana("client_home", "client_visits")
            },
        )
    }
}
