/*
 * Turns a zero-based index into a one-based rating, so index 0 stores 1 and index 4 stores 5.
 */
package com.veltetec.app.ui.screens

import androidx.compose.runtime.MutableIntState

internal class RatingSelectAction(
    private val index: Int,
    private val reviewRatingState: MutableIntState,
) : Function0<Unit> {
    override fun invoke() {
        reviewRatingState.intValue = this.index + 1
    }
}
