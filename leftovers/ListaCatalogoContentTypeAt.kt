/*
 * Maps a list index to whatever contentType returns for the item at that index, possibly null.
 */
package com.weltaza.medisupply.mobile.ui.productos

import com.weltaza.medisupply.mobile.data.models.ProductoDto

private class ListaCatalogoContentTypeAt(
    private val contentType: (ProductoDto) -> Any?,
    private val items: List<ProductoDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
