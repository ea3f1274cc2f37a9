/*
 * The seller's home, the Ordenes tab: the seller's orders (ListaDePedidos) between the app's top
 * bar and the seller's tab bar. A row opens the order through onPedido, the header button starts a
 * new order, and the bottom bar leaves for the other tabs.
 */
package com.weltaza.medisupply.mobile.ui.seller

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.MediSupplyTopAppBar
import com.weltaza.medisupply.mobile.ui.pedidos.ListaDePedidos
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosViewModel

/** Pestaña **Órdenes** del hub del vendedor: sus pedidos ([onPedido]) y el alta de uno nuevo. */
@Composable
fun SellerOrdersScreen(
    viewModel: PedidosViewModel,
    onPedido: (Int) -> Unit,
    onNuevoPedido: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onVisitas: () -> Unit = {},
    onClientes: () -> Unit = {},
) {
    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = onNavigateToSettings) },
        bottomBar = {
            SellerBottomNavigationBar(
                actual = PestanaVendedor.Ordenes,
                onVisitas = onVisitas,
                onClientes = onClientes,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        ListaDePedidos(
            viewModel = viewModel,
            delCliente = false,
            textoNuevo = stringResource(R.string.pedido_crear_boton),
            etiquetaNuevo = "nuevo_pedido",
            onNuevo = onNuevoPedido,
            onPedido = onPedido,
            modifier = Modifier.padding(innerPadding),
        )
    }
}
