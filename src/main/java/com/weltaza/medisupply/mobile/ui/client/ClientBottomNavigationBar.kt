/*
 * Draws the client's bottom tab bar over PestanaCliente: one item per tab, each with an icon and
 * its label, the selected one marked. Every tab hands its click to its own callback, which
 * defaults to a no-op, so a screen passes only the tabs it leaves for.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.PestanaDeNavegacion

/** Barra inferior del rol Cliente: Visitas, Órdenes y Entregas. */
@Composable
fun ClientBottomNavigationBar(
    seleccionada: PestanaCliente,
    onVisitas: () -> Unit = {},
    onOrdenes: () -> Unit = {},
    onEntregas: () -> Unit = {},
) {
    NavigationBar {
        PestanaDeNavegacion(seleccionada == PestanaCliente.Visitas, Icons.Filled.Event, R.string.nav_visits, "tab_visitas", onVisitas)
        PestanaDeNavegacion(seleccionada == PestanaCliente.Ordenes, Icons.Filled.ShoppingCart, R.string.nav_orders, "tab_ordenes", onOrdenes)
        PestanaDeNavegacion(seleccionada == PestanaCliente.Entregas, Icons.Filled.LocalShipping, R.string.nav_deliveries, "tab_entregas", onEntregas)
    }
}
