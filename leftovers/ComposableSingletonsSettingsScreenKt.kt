/*
 * Holds three composable lambdas for the settings screen as fields of one object, so each is built
 * once and the same instance is reused: a back-arrow icon, a logout row and a bold title. They
 * take no arguments and share no state, and their text and theme colors are read when they
 * compose.
 */
package com.weltaza.medisupply.mobile.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.weltaza.medisupply.mobile.R

internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The tint follows MaterialTheme onSurface, so it changes with the theme. The content
     * description is a fixed string, not a resource.
     */
    internal val `lambda$819854509`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Regresar",
            tint = MaterialTheme.colorScheme.onSurface,
        )
    }

    /**
     * The RowScope receiver means this can only run inside a Row, which lays out the icon, the 8
     * dp gap and the label side by side, all in white whatever the theme.
     */
    internal val `lambda$1255400196`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = "Cerrar sesión",
            tint = Color.White,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = stringResource(R.string.settings_logout),
            color = Color.White,
            fontSize = 16.sp,
        )
    }

    /**
     * The title is read from string resources each time it composes, so it follows the device
     * locale.
     */
    internal val `lambda$_31796211`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_title),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }
}
