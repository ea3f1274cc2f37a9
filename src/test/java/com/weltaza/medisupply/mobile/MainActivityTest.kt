/*
 * Checks that a fresh launch opens on the login screen, with the email field present and the login
 * button disabled while nothing is typed. Entorno, at order 0, is set up before the activity
 * starts.
 */
package com.weltaza.medisupply.mobile

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val entorno = Entorno()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun arrancaEnElLogin() {
        compose.onNodeWithTag("email").assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.login_boton)).assertIsNotEnabled()
    }
}
