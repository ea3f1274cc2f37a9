/*
 * Contract for saving, reading and clearing one stored token string.
 */
package com.weltaza.medisupply.mobile.data.local

interface AlmacenDeToken {
    fun saveToken(token: String)
    fun getToken(): String?
    fun clearToken()
}
