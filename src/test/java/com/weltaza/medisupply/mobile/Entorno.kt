/*
 * JUnit rule of the Robolectric tests, used before the compose rule that starts MainActivity:
 *     @get:Rule(order = 0) val entorno = Entorno()
 *     @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
 * It installs the AndroidKeyStore stand-in, starts the backend stand-in of stubs/ and points the app
 * at it (medisupply.api.url), and initialises WorkManager for tests, since Robolectric starts no
 * manifest provider.
 * Below it stand the helpers that several test classes share.
 */
package com.weltaza.medisupply.mobile

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.weltaza.medisupply.mobile.data.local.AlmacenDeToken
import com.weltaza.medisupply.mobile.data.network.ApiClient
import org.junit.rules.ExternalResource
import stubs.AndroidKeyStoreDePrueba
import stubs.Backend
import stubs.Estado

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

    /** Changes the backend's state while holding its lock, as the backend's own threads do. */
    fun estado(cambio: Estado.() -> Unit) = synchronized(backend.estado) { backend.estado.cambio() }

    /** The app's services with an open session of the user [id], its token held in memory. */
    fun api(id: Int): ApiClient {
        estado { sesiones["token$id"] = id }
        return ApiClient(object : AlmacenDeToken {
            override fun saveToken(token: String) {}
            override fun getToken() = "token$id"
            override fun clearToken() {}
        })
    }
}

internal fun AndroidComposeTestRule<*, MainActivity>.texto(id: Int, vararg args: Any) = activity.getString(id, *args)

/** Waits up to 10 s until some node matches [matcher]. */
internal fun ComposeTestRule.esperar(matcher: SemanticsMatcher, useUnmergedTree: Boolean = false) =
    waitUntil(10_000) { onAllNodes(matcher, useUnmergedTree).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.esperarTag(tag: String) = esperar(hasTestTag(tag))

internal fun ComposeTestRule.esperarTexto(texto: String, substring: Boolean = false) = esperar(hasText(texto, substring))

internal fun ComposeTestRule.tocar(tag: String) = onNodeWithTag(tag).performClick()

/** Borra el campo y escribe [valor]. */
internal fun ComposeTestRule.reescribir(tag: String, valor: String) =
    onNodeWithTag(tag).run { performTextClearance(); performTextInput(valor) }

/** Logs in through the login screen, as a user would, and waits until the login form is gone. */
fun ComposeTestRule.iniciarSesion(email: String, clave: String) {
    esperarTag("email")
    onNodeWithTag("email").performTextInput(email)
    onNodeWithTag("password").performTextInput(clave)
    onNodeWithTag("login").performClick()
    waitUntil(10_000) { onAllNodesWithTag("login").fetchSemanticsNodes().isEmpty() }
}

/** Logs in as the seller and opens the visit's detail from the visits tab. */
internal fun ComposeTestRule.abrirFichaDeVisita(id: Int) {
    iniciarSesion("vendedor@medisupply.test", "Ventas2024")
    esperarTag("tab_visitas")
    onNodeWithTag("tab_visitas").performClick()
    esperarTag("visita_$id")
    onNode(hasScrollToKeyAction()).performScrollToKey(id)
    onNodeWithTag("visita_$id").performClick()
    esperarTag("visita_cliente_nombre")
}

internal fun ComposeTestRule.abrirAjustes() {
    esperarTag("abrir_ajustes")
    onNodeWithTag("abrir_ajustes").performClick()
    esperarTag("cerrar_sesion")
}
