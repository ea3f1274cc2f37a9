/*
 * Draws the client's visits screen as a Scaffold with the shared top bar and the client bottom
 * navigation, marking the Visitas tab active; all navigation is handed to the callbacks passed in.
 */
package com.weltaza.medisupply.mobile.ui.client

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import com.weltaza.medisupply.mobile.ui.components.MediSupplyTopAppBar

/** Mis Visitas — solo el armazón por ahora. */
@Composable
fun ClientVisitsScreen(
    onOrdenes: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onEntregas: () -> Unit = {},
) {
    // onEntregas defaults to a no-op, so omitting it leaves the Entregas tab inert.
    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = onNavigateToSettings) },
        bottomBar = {
            ClientBottomNavigationBar(
                seleccionada = PestanaCliente.Visitas,
                onOrdenes = onOrdenes,
                onEntregas = onEntregas,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        content = {},
    )
}
