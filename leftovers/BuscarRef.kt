/*
 * Function object that forwards a search term to the view model's buscar.
 */
package com.weltaza.medisupply.mobile.ui.productos

private class BuscarRef(private val receiver: NuevaOrdenViewModel) : (String) -> Unit {
    override fun invoke(termino: String) = receiver.buscar(termino)
}
