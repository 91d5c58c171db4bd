/*
 * A no-argument callback that closes the review dialog by clearing the shared flag.
 */
package com.veltetec.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DismissReviewDialogAction(
    private val showReviewDialogState: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showReviewDialogState.value = false
    }
}
