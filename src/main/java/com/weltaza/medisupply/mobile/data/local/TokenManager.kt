/*
 * Implements the token store on Jetpack encrypted shared preferences, keeping a single token under
 * one fixed key. Saves and clears use apply, so the in-memory value changes at once while the disk
 * write happens in the background.
 */
package com.weltaza.medisupply.mobile.data.local

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenManager(context: Context) : AlmacenDeToken {

    /**
     * Creates or loads an AES-256-GCM master key that encrypts the preference file's keys and
     * values.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val sharedPreferences = EncryptedSharedPreferences.create(
        context,
        "medisupply_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    override fun saveToken(token: String) {
        sharedPreferences.edit().putString("JWT_TOKEN", token).apply()
    }

    override fun getToken(): String? {
        // Returns null if no token was ever saved or after clearToken.
        return sharedPreferences.getString("JWT_TOKEN", null)
    }

    override fun clearToken() {
        sharedPreferences.edit().remove("JWT_TOKEN").apply()
    }
}
