/*
 * Draws the upload tab icon for the bottom bar. It is filled only when its route equals "upload",
 * and outlined for any other route or an empty one.
 */
package com.veltetec.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class UploadIcon(
    private val currentRoute: String,
) {

    @Composable
    operator fun invoke() {
        Icon(
            imageVector = if (currentRoute == "upload") Icons.Filled.Upload else Icons.Outlined.Upload,
            contentDescription = "Загрузить",
        )
    }
}
