package com.weltaza.medisupply.mobile.ui.pedidos

import androidx.annotation.StringRes

/** Mensaje transitorio del carrito: recurso de texto y sus argumentos. */
data class Aviso(@param:StringRes val resId: Int, val args: List<Any> = emptyList())
