/*
 * Draws the seller's bottom tab bar over PestanaVendedor: one item per tab, each with an icon and
 * its label, the current one marked. Every tab hands its click to its own callback, which defaults
 * to a no-op, so a screen passes only the tabs it leaves for.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.weltaza.medisupply.mobile.R

/** Barra inferior del vendedor: Visitas, Órdenes y Clientes, con [actual] marcada. */
@Composable
fun SellerBottomNavigationBar(
    actual: PestanaVendedor,
    onVisitas: () -> Unit = {},
    onOrdenes: () -> Unit = {},
    onClientes: () -> Unit = {},
) {
    NavigationBar {
        Pestana(actual == PestanaVendedor.Visitas, Icons.Filled.Event, R.string.nav_visits, "tab_visitas", onVisitas)
        Pestana(actual == PestanaVendedor.Ordenes, Icons.Filled.ShoppingCart, R.string.nav_orders, "tab_ordenes", onOrdenes)
        Pestana(actual == PestanaVendedor.Clientes, Icons.Filled.People, R.string.nav_clients, "tab_clientes", onClientes)
    }
}

@Composable
private fun RowScope.Pestana(
    seleccionada: Boolean,
    icono: ImageVector,
    @StringRes etiqueta: Int,
    tag: String,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = seleccionada,
        onClick = onClick,
        icon = { Icon(icono, contentDescription = null) },
        label = { Text(stringResource(etiqueta)) },
        modifier = Modifier.testTag(tag),
    )
}
