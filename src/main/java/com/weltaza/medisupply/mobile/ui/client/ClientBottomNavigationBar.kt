/*
 * Draws the client's bottom tab bar over PestanaCliente: one item per tab, each with an icon and
 * its label, the selected one marked. Every tab hands its click to its own callback, which
 * defaults to a no-op, so a screen passes only the tabs it leaves for.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.weltaza.medisupply.mobile.R

/** Barra inferior del rol Cliente: Visitas, Órdenes y Entregas. */
@Composable
fun ClientBottomNavigationBar(
    seleccionada: PestanaCliente,
    onVisitas: () -> Unit = {},
    onOrdenes: () -> Unit = {},
    onEntregas: () -> Unit = {},
) {
    NavigationBar {
        Pestana(seleccionada == PestanaCliente.Visitas, Icons.Filled.Event, R.string.nav_visits, onVisitas)
        Pestana(seleccionada == PestanaCliente.Ordenes, Icons.Filled.ShoppingCart, R.string.nav_orders, onOrdenes)
        Pestana(seleccionada == PestanaCliente.Entregas, Icons.Filled.LocalShipping, R.string.nav_deliveries, onEntregas)
    }
}

@Composable
private fun RowScope.Pestana(
    seleccionada: Boolean,
    icono: ImageVector,
    @StringRes etiqueta: Int,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = seleccionada,
        onClick = onClick,
        icon = { Icon(icono, contentDescription = null) },
        label = { Text(stringResource(etiqueta)) },
    )
}
