/*
 * Login reply: paso is required, and every other field defaults to null when absent.
 */
package com.weltaza.medisupply.mobile.data.models

data class LoginAnswerDto(
    val paso: String,
    val username: String? = null,
    val token: String? = null,
    val desafio: String? = null,
    val secreto: String? = null,
    val otpauth: String? = null,
)
