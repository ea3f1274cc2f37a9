/*
 * Switches between the tabs of a seller and of a client user, then checks where back leads.
 * pestana clicks the selectable node with a tab's label and waits until a node with that label is
 * selected, then waits for the screen's own tag when one is given. atras sends back through the
 * activity's dispatcher.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavegacionTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /** Toca la pestaña con esa etiqueta y espera a que la pantalla nueva la marque, junto con [marca]. */
    private fun pestana(id: Int, marca: SemanticsMatcher? = null) {
        // Matching on text plus isSelectable picks the tab item, not some other node that shows
        // the same label.
        compose.onNode(hasText(compose.texto(id)) and isSelectable()).performClick()
        compose.esperar(hasText(compose.texto(id)) and isSelected())
        marca?.let { compose.esperar(it) }
    }

    /**
     * runOnUiThread, because the back dispatcher is driven from the main thread.
     */
    private fun atras() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun cambiaEntreLasPestanasDelVendedor() {
        compose.iniciarSesion("vendedor@medisupply.test", "Ventas2024")
        compose.esperar(hasTestTag("nuevo_pedido"))
        pestana(R.string.nav_visits, hasTestTag("agendar_visita"))
        pestana(R.string.nav_clients, hasTestTag("buscar_cliente"))
        pestana(R.string.nav_visits, hasTestTag("agendar_visita"))
        pestana(R.string.nav_orders, hasTestTag("nuevo_pedido"))
        pestana(R.string.nav_clients, hasTestTag("buscar_cliente"))
        // Las pestañas se abren sobre la de órdenes: atrás vuelve a ella.
        atras()
        compose.esperar(hasTestTag("nuevo_pedido"))
    }

    @Test
    fun cambiaEntreLasPestanasDelCliente() {
        compose.iniciarSesion("compras@sanrafael.test", "Hospital2024")
        compose.esperar(hasTestTag("nueva_orden"))
        pestana(R.string.nav_visits)
        // The client's tabs differ from the seller's: deliveries shows entrega_1, and visits is
        // checked only by its tab being selected.
        pestana(R.string.nav_deliveries, hasTestTag("entrega_1"))
        pestana(R.string.nav_visits)
        pestana(R.string.nav_orders, hasTestTag("nueva_orden"))
        pestana(R.string.nav_deliveries)
        atras()
        compose.esperar(hasTestTag("nueva_orden"))
    }
}
