/*
 * One item of the seller's and the client's bottom tab bars: the tab's icon and label, marked when
 * it is the current tab, with a test tag; a click goes to the tab's callback.
 */
package com.weltaza.medisupply.mobile.ui.components

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.PestanaDeNavegacion(
    seleccionada: Boolean,
    icono: ImageVector,
    @StringRes etiqueta: Int,
    tag: String,
    onClick: () -> Unit,
) {
    NavigationBarItem(
        selected = seleccionada,
        onClick = onClick,
        icon = { Icon(icono, contentDescription = null) },
        label = { Text(stringResource(etiqueta)) },
        modifier = Modifier.testTag(tag),
    )
}
