package com.veltetec.app.ui.screens

import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalContext
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.data.models.ReviewCreate
import com.veltetec.app.data.models.ReviewInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    val context = LocalContext.current
    Button(
        onClick = {
            if (reviewRatingState.intValue > 0) {
                // The error is shown in a Toast, which Android allows on the main thread only.
                scope.launch(Dispatchers.Main) {
                    try {
                        ApiClient.api.postReview(
                            appId,
                            ReviewCreate(
                                reviewRatingState.intValue,
                                reviewTextState.value,
                            ),
                        )
                        // The dialog closes and the inputs reset once the review is posted, so a
                        // failed refresh below can't lead to posting it twice. If posting throws,
                        // the dialog stays open with the input kept.
                        showReviewDialogState.value = false
                        reviewRatingState.intValue = 0
                        reviewTextState.value = ""
                        // The reviews and the app are fetched again after posting, so the list and
                        // the app data include the new review.
                        reviewsState.value = ApiClient.api.getReviews(appId).reviews
                        appState.value = ApiClient.api.getApp(appId)
                    } catch (e: Exception) {
                        Toast.makeText(context, errorText(e), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        },
        content = { Text("Отправить") },
    )
}
