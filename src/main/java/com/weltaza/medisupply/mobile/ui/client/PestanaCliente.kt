package com.weltaza.medisupply.mobile.ui.client

/** Las secciones del panel. */
enum class PestanaCliente { Visitas, Ordenes, Entregas }
