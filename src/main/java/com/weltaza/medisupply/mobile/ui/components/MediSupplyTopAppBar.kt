/*
 * The top bar of the tab screens: the app's name and, as its action, the avatar button that opens
 * the settings.
 */
package com.weltaza.medisupply.mobile.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.weltaza.medisupply.mobile.R

/**
 * TopAppBar is an experimental Material 3 API, so calling it without this opt-in is flagged by the
 * compiler; the opt-in covers only this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediSupplyTopAppBar(onNavigateToSettings: () -> Unit) {
    TopAppBar(
        title = { Text(stringResource(R.string.app_name)) },
        actions = {
            IconButton(onClick = onNavigateToSettings, modifier = Modifier.testTag("abrir_ajustes")) {
                // The content description names the settings screen rather than the avatar, so a
                // screen reader announces where the button leads; tests find the button by its
                // abrir_ajustes tag.
                Icon(Icons.Default.AccountCircle, contentDescription = stringResource(R.string.settings_title))
            }
        },
    )
}
