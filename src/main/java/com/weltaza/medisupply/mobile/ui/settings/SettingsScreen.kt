/*
 * The settings screen: a top bar with the bold title and a back arrow, the language choice, the
 * dark-mode switch and the logout button. It keeps no state; every change goes to the caller.
 */
package com.weltaza.medisupply.mobile.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltaza.medisupply.mobile.R
import com.weltaza.medisupply.mobile.ui.components.InterruptorModoOscuro
import com.weltaza.medisupply.mobile.ui.components.SelectorDeIdioma

/**
 * Language and dark mode arrive as plain values, so the selector and the switch show a new choice
 * only after the caller passes it back in; onBack and onLogout are forwarded untouched, so
 * navigation and ending the session happen wherever the caller wires them. The opt-in is for
 * TopAppBar, which Material 3 marks experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    language: String,
    isDarkMode: Boolean,
    onLanguageChange: (String) -> Unit,
    onDarkModeChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
    onBack: () -> Unit,
) {
    // The padding handed to the content keeps the column clear of the top bar; the column then
    // adds its own 24 dp sides and 16 dp top and bottom, and spacedBy puts 12 dp between its
    // children.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(R.string.settings_title),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The description is fixed Spanish text, not a string resource, so it
                        // reads "Regresar" in every language; AjustesTest finds the back button by
                        // exactly this text, so changing it breaks that test.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Regresar",
                            tint = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both controls take the current value first and the change callback second.
            SelectorDeIdioma(language, onLanguageChange)
            // AjustesTest toggles a node tagged "modo_oscuro" here and expects the theme colours
            // and the saved preference to follow.
            InterruptorModoOscuro(isDarkMode, onDarkModeChange)
            // With the column's 12 dp spacing on each side of this 12 dp spacer, the logout button
            // sits 36 dp below the switch (12 + 12 + 12).
            Spacer(Modifier.height(12.dp))
            // The label is white whatever the theme, so the button keeps a dark red of its own.
            Button(
                onClick = onLogout,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("cerrar_sesion"),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
            ) {
                // The icon's description is fixed Spanish text like the back arrow's, while the
                // label below comes from resources and follows the chosen language.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ExitToApp,
                    contentDescription = "Cerrar sesión",
                    tint = Color.White,
                )
                // Gap of 8 dp between the icon and the label inside the button's row.
                Spacer(Modifier.width(8.dp))
                // The button's tag "cerrar_sesion" is what abrirAjustes waits for and what
                // FinDeSesionTest clicks; the label's 16 sp size is fixed and does not come from
                // the theme's typography.
                Text(
                    text = stringResource(R.string.settings_logout),
                    color = Color.White,
                    fontSize = 16.sp,
                )
            }
        }
    }
}
