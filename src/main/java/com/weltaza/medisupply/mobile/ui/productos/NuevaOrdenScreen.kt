/*
 * Builds the screen for creating a new order. NuevaOrdenScreen collects every state flow of the
 * view model and recomposes whenever one changes. The searchable catalog fills the body,
 * BarraDelPedido sits at the bottom, and two dialogs may be drawn over the Scaffold. The
 * confirmation dialog depends on the local confirmando flag, and the impossible-date dialog
 * depends on fechaImposible. When creado gets a value, onCreado receives its id. ListaCatalogo
 * picks what to render from the catalog state, and Centrado centres loading, error and empty
 * messages.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.ProductoDto
import com.weltaza.medisupply.mobile.ui.pedidos.BarraDelPedido
import com.weltaza.medisupply.mobile.ui.pedidos.ConfirmarOrden
import com.weltaza.medisupply.mobile.ui.pedidos.FechaImposible
import com.weltaza.medisupply.mobile.ui.pedidos.LineaCarrito
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NuevaOrdenScreen(
  viewModel: NuevaOrdenViewModel,
  onProducto: (Int) -> Unit,
  onCreado: (Int) -> Unit,
  onVolver: () -> Unit,
) {
  val estado by viewModel.estado.collectAsState()
  val texto by viewModel.texto.collectAsState()
  val carrito by viewModel.estadoCarrito.collectAsState()
  val lineas by viewModel.lineas.collectAsState()
  val enviando by viewModel.enviando.collectAsState()
  val aviso by viewModel.aviso.collectAsState()
  val fecha by viewModel.fechaDeseada.collectAsState()
  val fechaImposible by viewModel.fechaImposible.collectAsState()
  val creado by viewModel.creado.collectAsState()
  // Kept only in this composable and not in the view model; it is set by the bar's onOrdenar and
  // cleared by confirming or cancelling.
  var confirmando by remember { mutableStateOf(false) }

  // Keyed on creado, so the callback fires again only when a different value arrives, and a null
  // value does nothing.
  LaunchedEffect(creado) { creado?.let { onCreado(it.id) } }

  Scaffold(
    topBar = {
      TopAppBar(
        title = { Text(stringResource(R.string.nueva_orden_titulo)) },
        navigationIcon = {
          IconButton(onClick = onVolver) { Text("←", style = MaterialTheme.typography.titleLarge) }
        },
      )
    },
    bottomBar = {
      BarraDelPedido(
        lineas = lineas,
        ocupado = enviando,
        aviso = aviso,
        onOrdenar = { confirmando = true },
        onQuitar = viewModel::quitar,
        onProducto = onProducto,
      )
    },
  ) { padding ->
    Column(
      modifier = Modifier
        .fillMaxSize()
        .padding(padding),
    ) {
      // Disabled and read-only, this field only shows the cart's client; it is empty until the
      // cart summary has loaded.
      OutlinedTextField(
        value = carrito?.cliente.orEmpty(),
        onValueChange = {},
        enabled = false,
        readOnly = true,
        label = { Text(stringResource(R.string.carrito_cliente)) },
        modifier = Modifier
          .fillMaxWidth()
          .padding(start = 16.dp, top = 16.dp, end = 16.dp)
          .testTag("pedido_cliente"),
      )
      // weight(1f) gives the list all height left below the client field. enPedido scans the
      // current lines for the product, so a line with productoId 7 and cantidad 3 yields 3 for id
      // 7, and an id with no line yields 0.
      ListaCatalogo(
        estado = estado,
        texto = texto,
        onBuscar = viewModel::buscar,
        onReintentar = viewModel::reintentar,
        onProducto = onProducto,
        modifier = Modifier.weight(1f),
        enPedido = { id -> lineas.firstOrNull { it.productoId == id }?.cantidad ?: 0 },
      )
    }
  }

  // The dialog appears only when a cart summary exists, the user asked to review and at least one
  // line remains. LocalDate.parse expects ISO dates such as 2024-05-10 and throws on any other
  // format. onConfirmar closes the dialog before calling confirmar.
  carrito
    ?.takeIf { confirmando && lineas.isNotEmpty() }
    ?.let { resumen ->
      ConfirmarOrden(
        lineas = lineas,
        masTemprana = LocalDate.parse(resumen.fechaEntregaMasTemprana),
        maxima = LocalDate.parse(resumen.fechaEntregaMaxima),
        fecha = fecha,
        onFecha = { viewModel.fechaDeseada.value = it },
        onConfirmar = {
          confirmando = false
          viewModel.confirmar()
        },
        onCancelar = { confirmando = false },
      )
    }

  // This dialog is independent of the confirmation flag, so it shows whenever the view model
  // reports an impossible date.
  fechaImposible?.let { fechaMasTemprana ->
    FechaImposible(
      fechaMasTemprana = fechaMasTemprana,
      onAceptar = viewModel::aceptarFechaMasTemprana,
      onCancelar = viewModel::descartarFechaImposible,
    )
  }
}

/**
 * The search field is always shown above a body chosen from estado. The default enPedido reports 0
 * for every product, for callers that have no order.
 */
@Composable
fun ListaCatalogo(
  estado: EstadoCatalogo,
  texto: String,
  onBuscar: (String) -> Unit,
  onReintentar: () -> Unit,
  onProducto: (Int) -> Unit,
  modifier: Modifier = Modifier,
  enPedido: (Int) -> Int = { 0 },
) {
  Column(modifier = modifier) {
    // Each keystroke goes to onBuscar, and the field displays only the texto passed back in, so
    // typing has no visible effect unless the caller updates texto.
    OutlinedTextField(
      value = texto,
      onValueChange = onBuscar,
      singleLine = true,
      label = { Text(stringResource(R.string.catalogo_buscar)) },
      leadingIcon = { Text("🔍") },
      modifier = Modifier
        .fillMaxWidth()
        .padding(16.dp)
        .testTag("buscar_producto"),
    )

    when (estado) {
      is EstadoCatalogo.Cargando -> Centrado { CircularProgressIndicator() }

      is EstadoCatalogo.Error ->
        Centrado {
          Text(stringResource(estado.mensajeResId), color = MaterialTheme.colorScheme.error)
          Spacer(modifier = Modifier.height(8.dp))
          Button(onClick = onReintentar) {
            Text(stringResource(R.string.catalogo_reintentar))
          }
        }

      is EstadoCatalogo.Lista ->
        if (estado.productos.isEmpty()) {
          Centrado { Text(stringResource(R.string.catalogo_sin_resultados)) }
        } else {
          LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keying by id keeps each row's state tied to its product when search results change;
            // ids must be unique, since LazyColumn rejects duplicate keys.
            items(estado.productos, key = { it.id }) { producto ->
              ItemProducto(
                producto = producto,
                onProducto = onProducto,
                enPedido = enPedido,
              )
            }
          }
        }
    }
  }
}

/**
 * One catalog row: the product name, the formatted price or a localized no-price text, and the
 * quantity already in the order when there is one. Tapping the row passes the product id to
 * onProducto. enPedido is asked for that id's quantity on every composition.
 */
@Composable
fun ItemProducto(
  producto: ProductoDto,
  onProducto: (Int) -> Unit,
  enPedido: (Int) -> Int,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { onProducto(producto.id) }
      .padding(horizontal = 16.dp, vertical = 12.dp)
      .testTag("producto_${producto.id}"),
  ) {
    Text(producto.nombre, style = MaterialTheme.typography.bodyLarge)
    // When precio returns null, the no-price string resource is shown instead.
    Text(
      text = CatalogoProductos.precio(producto.precio, producto.monedaCodigo)
        ?: stringResource(R.string.sin_precio),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Quantity of this product already in the order
    val cantidad = enPedido(producto.id)
    // A zero or negative quantity hides this line, so products not in the order show only name and
    // price.
    if (cantidad > 0) {
      Text(
        text = stringResource(R.string.pedido_en_el_pedido, cantidad),
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.testTag("en_pedido_${producto.id}"),
      )
    }
  }
  // A divider follows every row, the last one included.
  HorizontalDivider()
}

@Composable
fun Centrado(contenido: @Composable () -> Unit) {
  // Fills all space it is given with 24dp padding, so a spinner or message sits in the middle of
  // the free area.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .padding(24.dp),
    contentAlignment = Alignment.Center,
  ) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
      contenido()
    }
  }
}
