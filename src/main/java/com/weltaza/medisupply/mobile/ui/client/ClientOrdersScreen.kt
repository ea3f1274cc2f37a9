/*
 * The client's home, the Ordenes tab: the client's orders (ListaDePedidos) between the app's top
 * bar and the client's tab bar. A row opens the order through alVerPedido with its id, and the
 * header button starts a new order.
 */
package com.weltaza.medisupply.mobile.ui.client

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

/** Pestaña "Órdenes" del rol Cliente, su inicio: sus pedidos y el acceso a una orden nueva. */
@Composable
fun ClientOrdersScreen(
    viewModel: PedidosViewModel,
    alIrAjustes: () -> Unit,
    alIrNuevaOrden: () -> Unit,
    alVerPedido: (Int) -> Unit,
    alVisitas: () -> Unit,
    alEntregas: () -> Unit,
) {
    Scaffold(
        topBar = { MediSupplyTopAppBar(onNavigateToSettings = alIrAjustes) },
        bottomBar = {
            ClientBottomNavigationBar(
                seleccionada = PestanaCliente.Ordenes,
                onVisitas = alVisitas,
                onEntregas = alEntregas,
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        ListaDePedidos(
            viewModel = viewModel,
            delCliente = true,
            textoNuevo = stringResource(R.string.nueva_orden_titulo),
            etiquetaNuevo = "nueva_orden",
            onNuevo = alIrNuevaOrden,
            onPedido = alVerPedido,
            modifier = Modifier.padding(inner),
        )
    }
}
