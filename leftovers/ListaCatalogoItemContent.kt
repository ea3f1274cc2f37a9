/*
 * Renders one catalog row of a lazy list for the item at a given index. The row shows the product
 * name, the formatted price or a localized no-price text, and the quantity already in the order
 * when there is one. Tapping the row passes the product id to onProducto. enPedido is asked for
 * that id's quantity on every composition.
 */
package com.weltaza.medisupply.mobile.ui.productos

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.data.models.ProductoDto

private class ListaCatalogoItemContent(
    private val items: List<ProductoDto>,
    private val onProducto: (Int) -> Unit,
    private val enPedido: (Int) -> Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the list lookup throws.
        val dto = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onProducto(dto.id) }
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .testTag("producto_${dto.id}"),
        ) {
            Text(dto.nombre, style = MaterialTheme.typography.bodyLarge)
            // When precio returns null, the no-price string resource is shown instead.
            Text(
                text = CatalogoProductos.precio(dto.precio, dto.monedaCodigo)
                    ?: stringResource(R.string.sin_precio),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Quantity of this product already in the order
            val cantidad = enPedido(dto.id)
            // A zero or negative quantity hides this line, so products not in the order show only
            // name and price.
            if (cantidad > 0) {
                Text(
                    text = stringResource(R.string.pedido_en_el_pedido, cantidad),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.testTag("en_pedido_${dto.id}"),
                )
            }
        }
        // A divider follows every row, the last one included.
        HorizontalDivider()
    }
}
