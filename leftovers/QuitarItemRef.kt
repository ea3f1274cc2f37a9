/*
 * Function object that removes a product from the order by id through the view model's quitar.
 */
package com.weltaza.medisupply.mobile.ui.productos

private class QuitarItemRef(private val receiver: NuevaOrdenViewModel) : (Int) -> Unit {
    override fun invoke(productoId: Int) = receiver.quitar(productoId)
}
