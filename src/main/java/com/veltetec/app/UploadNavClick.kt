/*
 * A no-argument click handler that opens the "upload" tab through navigateSingleTop.
 */
package com.veltetec.app

import androidx.navigation.NavHostController

internal class UploadNavClick(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke(): Unit =
        navController.navigateSingleTop("upload")
}
