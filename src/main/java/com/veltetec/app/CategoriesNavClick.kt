/*
 * A no-argument click handler that opens the "categories" tab through navigateSingleTop.
 */
package com.veltetec.app

import androidx.navigation.NavHostController

internal class CategoriesNavClick(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke(): Unit =
        navController.navigateSingleTop("categories")
}
