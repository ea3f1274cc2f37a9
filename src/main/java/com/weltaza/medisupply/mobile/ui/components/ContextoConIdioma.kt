package com.weltaza.medisupply.mobile.ui.components

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources

/**
 * Un [Context] cuyos `Resources` vienen de una `Configuration` con el idioma
 * elegido, en lugar de la del sistema. Todo lo demás se delega al [base] real.
 */
internal class ContextoConIdioma(
  base: Context,
  configuracion: Configuration,
) : ContextWrapper(base) {
  private val recursos = base.createConfigurationContext(configuracion).resources

  override fun getResources(): Resources = recursos
}
