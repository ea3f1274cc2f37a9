/*
 * Each destination builds its ViewModel through viewModel() with a fabrica factory that injects
 * the shared AgendaVisitas and the other services, then hands it to its screen together with
 * navigation callbacks. Back actions pop the stack, and forward actions navigate by route strings
 * such as "visita/{id}" and "pedido_nuevo?cliente=…&visita=…".
 */
package com.weltaza.medisupply.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import com.weltaza.medisupply.mobile.ui.seller.AgendaVisitas
import com.weltaza.medisupply.mobile.ui.seller.CarteraClientes
import com.weltaza.medisupply.mobile.ui.seller.DetalleVisitaScreen
import com.weltaza.medisupply.mobile.ui.seller.DetalleVisitaViewModel
import com.weltaza.medisupply.mobile.ui.seller.NuevaVisitaScreen
import com.weltaza.medisupply.mobile.ui.seller.NuevaVisitaViewModel
import com.weltaza.medisupply.mobile.ui.seller.RecomendacionesVisita
import com.weltaza.medisupply.mobile.ui.seller.RutaScreen
import com.weltaza.medisupply.mobile.ui.seller.RutaViewModel
import com.weltaza.medisupply.mobile.ui.seller.VideosDeVisita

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
        alAtras = { navController.popBackStack() },
        alAbrirVisita = { id ->
            navController.navigate("visita/$id")
        },
        alIrMaps = { url ->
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
        alGuardada = { navController.popBackStack() },
        alCancelar = { navController.popBackStack() }
    )
}

@Composable
fun pantallaDetalleVisita(
    agenda: AgendaVisitas,
    videos: VideosDeVisita,
    recomendaciones: RecomendacionesVisita,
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
        alAtras = { navController.popBackStack() },
        alCrearPedido = { idCliente, idVisitaActual ->
            navController.navigate("pedido_nuevo?cliente=$idCliente&visita=$idVisitaActual")
        }
    )
}

// Marks a navigation argument as an integer.
fun NavArgumentBuilder.argumentoEntero() {
    type = NavType.IntType
}
