/*
 * JUnit rule of the Robolectric tests, used before the compose rule that starts MainActivity:
 *     @get:Rule(order = 0) val entorno = Entorno()
 *     @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 * It installs the AndroidKeyStore stand-in, starts the backend stand-in of stubs/ and points the app
 * at it (medisupply.api.url), and initialises WorkManager for tests, since Robolectric starts no
 * manifest provider.
 */
package com.weltaza.medisupply.mobile

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreDePrueba
import stubs.Backend

class Entorno : ExternalResource() {
    lateinit var backend: Backend
        private set

    override fun before() {
        AndroidKeyStoreDePrueba.instalar()
        backend = Backend()
        System.setProperty("medisupply.api.url", backend.iniciar())
        WorkManagerTestInitHelper.initializeTestWorkManager(
            ApplicationProvider.getApplicationContext<Context>(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    override fun after() {
        backend.close()
        System.clearProperty("medisupply.api.url")
    }
}

/** Logs in through the login screen, as a user would, and waits until the login form is gone. */
fun ComposeTestRule.iniciarSesion(email: String, clave: String) {
    waitUntil(10_000) { onAllNodesWithTag("email").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("email").performTextInput(email)
    onNodeWithTag("password").performTextInput(clave)
    onNodeWithTag("login").performClick()
    waitUntil(10_000) { onAllNodesWithTag("login").fetchSemanticsNodes().isEmpty() }
}
