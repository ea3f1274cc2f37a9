/*
 * The start of the app on these machines, which have no device: MainActivity under Robolectric (its
 * host here) against the backend stand-in, with the device stand-ins it needs. It prints the texts of
 * the first screen and, where Robolectric's native graphics load (x86_64), saves a screenshot of it
 * to target/arranque.png. Not a test (its name doesn't end in Test, so `mvn test` leaves it out):
 *
 *     mvn -B test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onRoot
import androidx.startup.InitializationProvider
import com.weltaza.medisupply.mobile.MainActivity
import com.weltaza.medisupply.mobile.ui.seller.ServiciosDeVideo
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Gráficos nativos de Robolectric solo donde está su biblioteca (x86_64); en Arm, los de siempre. */
private val GRAFICOS_NATIVOS = System.getProperty("os.arch") in setOf("amd64", "x86_64")

class Anfitrion(clase: Class<*>) : RobolectricTestRunner(
    clase.also { if (GRAFICOS_NATIVOS) System.setProperty("robolectric.graphicsMode", "NATIVE") }
)

@RunWith(Anfitrion::class)
class Arranque {
    private val backend = Backend()

    /** Lo que el dispositivo y el sistema darían antes de abrir la actividad. */
    @get:Rule(order = 0) val dispositivo = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreDePrueba.instalar()
            System.setProperty("medisupply.api.url", backend.iniciar())
            ServiciosDeVideo.compresor = { CompresorDeCopia }
            // El sistema arranca los proveedores del manifiesto: así se inicia WorkManager.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.weltaza.medisupply.mobile.androidx-startup")
        }

        override fun after() = backend.close()
    }

    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancar() {
        app.waitUntil(10_000) { app.onAllNodesWithTag("email").fetchSemanticsNodes().isNotEmpty() }
        println("MainActivity started under Robolectric (${System.getProperty("os.arch")}), backend stand-in at ${backend.url}")
        println("First screen:")
        textos(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }

        if (!GRAFICOS_NATIVOS) {
            println("Screenshot skipped: Robolectric's native graphics don't load on ${System.getProperty("os.arch")}")
            return
        }
        val vista = app.activity.window.decorView
        val captura = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
        app.runOnUiThread { vista.draw(Canvas(captura)) }
        val archivo = File("target/arranque.png").apply { parentFile?.mkdirs() }
        archivo.outputStream().use { captura.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${archivo.path} (${captura.width}x${captura.height})")
    }

    /** Los textos del árbol de semántica, en orden; las descripciones entre corchetes. */
    private fun textos(nodo: SemanticsNode): List<String> = buildList {
        nodo.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        nodo.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { add(it) }
        nodo.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("[$it]") }
        nodo.children.forEach { addAll(textos(it)) }
    }
}
