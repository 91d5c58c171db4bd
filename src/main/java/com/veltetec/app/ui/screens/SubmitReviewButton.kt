package com.veltetec.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.data.models.ReviewCreate
import com.veltetec.app.data.models.ReviewInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SubmitReviewButton(
    scope: CoroutineScope,
    reviewRatingState: MutableIntState,
    appId: String,
    reviewTextState: MutableState<String>,
    reviewsState: MutableState<List<ReviewInfo>>,
    appState: MutableState<AppInfo>,
    showReviewDialogState: MutableState<Boolean>,
) {
    Button(
        onClick = {
            if (reviewRatingState.intValue > 0) {
                scope.launch {
                    try {
                        ApiClient.api.postReview(
                            appId,
                            ReviewCreate(
                                reviewRatingState.intValue,
                                reviewTextState.value,
                            ),
                        )
                        // The reviews and the app are fetched again after posting, so the list and
                        // the app data include the new review.
                        val reviews = ApiClient.api.getReviews(appId)
                        reviewsState.value = reviews.reviews
                        val updatedApp = ApiClient.api.getApp(appId)
                        appState.value = updatedApp
                        // The dialog closes and the inputs reset only after all three calls
                        // succeed. If any call throws, the dialog stays open with the input kept.
                        showReviewDialogState.value = false
                        reviewRatingState.intValue = 0
                        reviewTextState.value = ""
                    } catch (e: Exception) {
                    }
                }
            }
        },
        content = { Text("Отправить") },
    )
}
