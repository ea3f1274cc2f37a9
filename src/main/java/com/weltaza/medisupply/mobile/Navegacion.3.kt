/*
 * Builds the composable destinations for a new order, a product's detail within that order, and a
 * placed order's detail. Each reads its route arguments from its back stack entry, obtains a
 * ViewModel through a factory and maps screen callbacks to navigations or pops on navController.
 * The product detail needs the new-order entry to already be on the back stack, because it looks
 * that entry up and reuses its NuevoPedidoViewModel.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoScreen
import com.weltaza.medisupply.mobile.ui.pedidos.DetallePedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.NuevoPedidoScreen
import com.weltaza.medisupply.mobile.ui.pedidos.NuevoPedidoViewModel
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor
import com.weltaza.medisupply.mobile.ui.productos.CatalogoProductos
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoScreen
import com.weltaza.medisupply.mobile.ui.productos.DetalleProductoViewModel
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes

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
        onVerProducto = { id -> navController.navigate("pedido_nuevo/producto/$id") },
        onConfirmado = { id ->
            // limpia el flujo; el detalle no vuelve a "Nuevo pedido" al popear.
            navController.navigate("pedido/$id") {
                // popUpTo is not inclusive, so seller_home stays: seller_home, pedido_nuevo,
                // producto/5 becomes seller_home, pedido/12.
                popUpTo("seller_home")
            }
        },
        onCancelar = { navController.popBackStack() },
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
