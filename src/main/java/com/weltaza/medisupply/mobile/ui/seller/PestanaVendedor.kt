package com.weltaza.medisupply.mobile.ui.seller

/** Pestañas principales de la app del vendedor. */
enum class PestanaVendedor { Visitas, Ordenes, Clientes }
