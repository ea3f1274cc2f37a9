/*
 * Pairs the email and password sent in the first login step.
 */
package com.weltaza.medisupply.mobile.data.models

data class LoginCredentialsDto(
    val email: String,
    val password: String
)
