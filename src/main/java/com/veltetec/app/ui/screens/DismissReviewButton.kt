/*
 * Shows a cancel text button that hides the review dialog by setting the shared flag to false.
 */
package com.veltetec.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun DismissReviewButton(showReviewDialogState: MutableState<Boolean>) {
    // remember keeps one click lambda across recompositions.
    TextButton(
        onClick = remember { { showReviewDialogState.value = false } },
        content = { Text("Отмена") },
    )
}
