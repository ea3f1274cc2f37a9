/*
 * On each Unit emission, calls alLogin unless the current route is exactly "login"; a null current
 * destination also triggers alLogin.
 */
package com.weltaza.medisupply.mobile

import androidx.navigation.NavHostController
import kotlinx.coroutines.flow.FlowCollector

internal class NavDestinationCollector(
    private val navController: NavHostController,
    private val alLogin: () -> Unit
) : FlowCollector<Unit> {

    override suspend fun emit(value: Unit) {
        val rutaActual = navController.currentDestination?.route
        if (rutaActual != "login") alLogin()
    }
}
