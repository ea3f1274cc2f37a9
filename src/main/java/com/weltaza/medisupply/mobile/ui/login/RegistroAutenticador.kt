package com.weltaza.medisupply.mobile.ui.login

/**
 * Datos para registrar un autenticador de apps. [secreto] es la clave para ingresar a mano; [otpauth]
 * es el URI `otpauth://` para la app autenticadora.
 */
data class RegistroAutenticador(val secreto: String, val otpauth: String)
