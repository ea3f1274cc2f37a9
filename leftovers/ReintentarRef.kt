/*
 * Function object that calls the view model's reintentar, taking no arguments.
 */
package com.weltaza.medisupply.mobile.ui.productos

private class ReintentarRef(private val receiver: NuevaOrdenViewModel) : () -> Unit {
    override fun invoke() = receiver.reintentar()
}
