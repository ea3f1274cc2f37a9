/*
 * Shows one product's detail screen, driven by the view model's `estado` flow: a loading
 * placeholder, an error message with a retry button, or the loaded product. Once the product is
 * ready, `Detalle` stacks cards for identifying data, stock, and price, then a toggleable list of
 * sanitary registrations and the `AgregarAlPedido` quantity controls. The only local state is the
 * registrations toggle and the quantity text, both remembered inside the composables. The chosen
 * product and quantity leave the screen only through `onAgregar`.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.DetalleProductoDto
import com.weltaza.medisupply.mobile.ui.pedidos.PedidosVendedor

/**
 * Entry composable. `cantidadInicial` defaults to 1 and is passed unchanged through `Detalle` to
 * seed the quantity field.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DetalleProductoScreen(
    viewModel: DetalleProductoViewModel,
    onVolver: () -> Unit,
    onAgregar: (DetalleProductoDto, Int) -> Unit,
    cantidadInicial: Int = 1,
) {
    // `collectAsState` recomposes the screen on every emission of `estado`, so each state change
    // swaps the whole body below.
    val estado by viewModel.estado.collectAsState()

    Scaffold(topBar = {
        TopAppBar(
            title = {},
            navigationIcon = {
                IconButton(onClick = onVolver) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.accion_volver))
                }
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Binding `estado` to `s` lets each branch smart-cast and read `mensajeResId` or
            // `producto` without a second flow read.
            when (val s = estado) {
                is EstadoDetalle.Cargando -> Centrado { }

                is EstadoDetalle.Error -> Centrado {
                    Text(text = stringResource(s.mensajeResId), modifier = Modifier.testTag("error_detalle"), color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(8.dp))
                    // Clicking only calls `cargar`. The screen leaves the error branch solely
                    // when `estado` then emits a different state.
                    Button(onClick = viewModel::cargar, modifier = Modifier.testTag("reintentar")) {
                        Text(stringResource(R.string.catalogo_reintentar))
                    }
                }

                is EstadoDetalle.Listo -> Detalle(s.producto, onAgregar, cantidadInicial)
            }
        }
    }
}

@Composable
private fun Detalle(
    producto: DetalleProductoDto,
    onAgregar: (DetalleProductoDto, Int) -> Unit,
    cantidadInicial: Int,
) {
    // The toggle lives only while `Detalle` is composed. If `estado` leaves `Listo` and returns,
    // the registrations start collapsed again.
    var verNormativa by remember { mutableStateOf(false) }
    // Computed once per recomposition and used to pick between the sold-out text and the
    // available-units text in the stock card.
    val agotado = CatalogoProductos.agotado(producto)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = producto.nombre, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        producto.descripcion?.let { Text(text = it, style = MaterialTheme.typography.bodyMedium) }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Fila(stringResource(R.string.producto_referencia), producto.sku)
                // A null category is shown as a dash, so the row never disappears.
                Fila(stringResource(R.string.producto_categoria), producto.categoria ?: "—")
                Fila(stringResource(R.string.producto_fabricante), producto.fabricante)
                // Only the first supplier is shown. An empty supplier list falls back to the
                // no-supplier string.
                Fila(stringResource(R.string.producto_proveedor), producto.proveedores.firstOrNull()?.nombre ?: stringResource(R.string.producto_sin_proveedor))
                Fila(stringResource(R.string.producto_pais), producto.paisCodigo)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                if (agotado) {
                    Text(text = stringResource(R.string.producto_agotado), modifier = Modifier.testTag("agotado"), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                } else {
                    // The available unit count is formatted into the string resource, e.g. 25
                    // units yields that resource with 25 substituted.
                    Text(text = stringResource(R.string.producto_disponible, producto.inventario.disponible), modifier = Modifier.testTag("disponible"), fontWeight = FontWeight.Bold)
                }
                // The dispatch line appears only when `bodegaDespacho` is non-null, and shows its
                // warehouse and centre.
                producto.bodegaDespacho?.let { Text(stringResource(R.string.producto_despacha, it.bodega, it.centro)) }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(text = stringResource(R.string.producto_precio), style = MaterialTheme.typography.labelLarge)
                // `CatalogoProductos.precio` returns null when no price can be shown, and the
                // no-price text replaces it. A null `producto.precio` also disables the add button
                // further down.
                Text(text = CatalogoProductos.precio(producto.precio, producto.monedaCodigo) ?: stringResource(R.string.sin_precio), style = MaterialTheme.typography.titleLarge)
                // When the update date cannot be formatted, or is absent, the whole last-change
                // line is omitted.
                CatalogoProductos.fecha(producto.precioActualizadoEn)?.let {
                    Text(stringResource(R.string.producto_ultimo_cambio, it))
                }
            }
        }

        OutlinedButton(
            onClick = { verNormativa = !verNormativa },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("normativa"),
        ) { Text(stringResource(R.string.producto_registros_sanitarios)) }

        if (verNormativa) {
            // The empty-registrations message appears only while the list is expanded.
            if (producto.normativas.registros.isEmpty()) {
                Text(stringResource(R.string.producto_sin_registros))
            } else {
                producto.normativas.registros.forEach { dto ->
                    Text(stringResource(R.string.producto_registro, dto.normaSanitaria, dto.numero, dto.fechaVencimiento))
                }
            }
        }

        AgregarAlPedido(producto = producto, cantidadInicial = cantidadInicial, onAgregar = onAgregar)
    }
}

@Composable
private fun AgregarAlPedido(
    producto: DetalleProductoDto,
    cantidadInicial: Int,
    onAgregar: (DetalleProductoDto, Int) -> Unit,
) {
    // Seeded once from `cantidadInicial`, e.g. 3 gives "3". Because `remember` has no key, a later
    // change to `cantidadInicial` does not reset text the user has already typed.
    var texto by remember { mutableStateOf(cantidadInicial.toString()) }
    // Empty text gives null. Typed input is capped at five digits, so it always parses without
    // overflow.
    val cantidad = texto.toIntOrNull()
    val disponible = producto.inventario.disponible

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decrement never goes below 1. Empty text gives (1 - 1) = 0, coerced to 1; "5" gives "4";
        // "1" stays "1".
        OutlinedButton(onClick = { texto = ((cantidad ?: 1) - 1).coerceAtLeast(1).toString() }, modifier = Modifier.testTag("cantidad_menos")) { Text("−") }
        OutlinedTextField(
            value = texto,
            // Only digits, at most 5 of them
            onValueChange = { texto = it.filter { c -> c.isDigit() }.take(5) },
            modifier = Modifier
                .width(120.dp)
                .testTag("cantidad"),
            label = { },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        // Increment treats empty text as 0, so it becomes "1". This path writes `texto` directly,
        // without passing through the digit filter in `onValueChange`.
        OutlinedButton(onClick = { texto = ((cantidad ?: 0) + 1).toString() }, modifier = Modifier.testTag("cantidad_mas")) { Text("+") }
    }

    // The warning appears only when stock is positive. For example, with 10 available and 12
    // typed, the message shows 10. With zero stock the sold-out card already covers it.
    if (cantidad != null && cantidad > disponible && disponible > 0) {
        Text(text = stringResource(R.string.pedido_solo_hay, disponible), modifier = Modifier.testTag("solo_hay"), color = MaterialTheme.colorScheme.error)
    }

    // The button is enabled only when `PedidosVendedor.cantidadValida` accepts the quantity
    // against stock and the product has a price.
    val habilitado = PedidosVendedor.cantidadValida(cantidad, disponible) && producto.precio != null
    // The null check on `cantidad` means `onAgregar` is never called with unparseable text, even
    // if the button were enabled.
    Button(
        onClick = { cantidad?.let { onAgregar(producto, it) } },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("agregar"),
        enabled = habilitado,
    ) { Text(stringResource(R.string.producto_agregar)) }
}

/**
 * Label-value row: the label is on the left in the muted colour, and the value is pushed to the
 * right edge by `SpaceBetween`.
 */
@Composable
private fun Fila(etiqueta: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = etiqueta, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = valor)
    }
}
