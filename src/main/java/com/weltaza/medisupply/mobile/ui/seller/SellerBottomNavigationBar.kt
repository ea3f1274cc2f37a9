/*
 * Draws the seller's bottom tab bar over PestanaVendedor: one item per tab, each with an icon and
 * its label, the current one marked. Every tab hands its click to its own callback, which defaults
 * to a no-op, so a screen passes only the tabs it leaves for.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.PestanaDeNavegacion

/** Barra inferior del vendedor: Visitas, Órdenes y Clientes, con [actual] marcada. */
@Composable
fun SellerBottomNavigationBar(
    actual: PestanaVendedor,
    onVisitas: () -> Unit = {},
    onOrdenes: () -> Unit = {},
    onClientes: () -> Unit = {},
) {
    NavigationBar {
        PestanaDeNavegacion(actual == PestanaVendedor.Visitas, Icons.Filled.Event, R.string.nav_visits, "tab_visitas", onVisitas)
        PestanaDeNavegacion(actual == PestanaVendedor.Ordenes, Icons.Filled.ShoppingCart, R.string.nav_orders, "tab_ordenes", onOrdenes)
        PestanaDeNavegacion(actual == PestanaVendedor.Clientes, Icons.Filled.People, R.string.nav_clients, "tab_clientes", onClientes)
    }
}
