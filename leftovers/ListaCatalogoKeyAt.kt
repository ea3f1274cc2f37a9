/*
 * Looks up the item at an index and applies key to it.
 */
package com.weltaza.medisupply.mobile.ui.productos

import com.weltaza.medisupply.mobile.data.models.ProductoDto

private class ListaCatalogoKeyAt(
    private val key: (ProductoDto) -> Any,
    private val items: List<ProductoDto>,
) : (Int) -> Any {
    /**
     * An out-of-range index makes the list lookup throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
