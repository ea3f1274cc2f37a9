/*
 * Defines two seller destinations, for the client portfolio and the visit agenda, that each get a
 * view model built from a given data source and wire their screen's callbacks to navigation.
 * Detail routes, settings and the visit route go straight through navController. Moving to orders
 * or to the sibling tab is handed to aOrdenes and aPestana, always with "seller_home" as the first
 * argument.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.ClientesScreen
import com.weltaza.medisupply.mobile.ui.seller.ClientesViewModel
import com.weltaza.medisupply.mobile.ui.seller.VisitasScreen
import com.weltaza.medisupply.mobile.ui.seller.VisitasViewModel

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
        onAbrirCliente = { id -> navController.navigate("cliente/$id") },
        onIrAPedidos = { aOrdenes("seller_home") },
        onIrAPerfil = { navController.navigate("settings") },
        onIrAVisitas = { aPestana("seller_home", "seller_visits") }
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
        onRegistrarVisita = { navController.navigate("visita_nueva") },
        onAbrirVisita = { id -> navController.navigate("visita/$id") },
        onIrAPedidos = { aOrdenes("seller_home") },
        onIrAClientes = { aPestana("seller_home", "seller_clients") },
        onIrAPerfil = { navController.navigate("settings") },
        onVerRuta = { navController.navigate("visitas_ruta") }
    )
}
