/*
 * Turns the view model's cargar into a no-argument callback that is bound to that instance.
 */
package com.weltaza.medisupply.mobile.ui.seller

internal fun cargarVisita(viewModel: DetalleVisitaViewModel): () -> Unit = viewModel::cargar
