/*
 * Builds the rows of an app detail lazy list as a function object applied to a LazyListScope. The
 * header, download actions, details and review section rows are always added. The description,
 * screenshots, architectures and permissions rows are added only when their data is non-empty.
 * After the review section, a placeholder row is added for an empty review list, then one row per
 * review. The review list and dialog flag are passed on as MutableStates, so ReviewSection works
 * on the same state this class reads.
 */
package com.veltetec.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.data.models.ReviewInfo
import com.veltetec.app.download.DownloadManager
import com.veltetec.app.download.DownloadState
import com.veltetec.app.util.PrefsManager

/**
 * Because it implements Function1<LazyListScope, Unit>, an instance fits where a LazyListScope
 * extension lambda is expected.
 */
internal class AppDetailLazyContent(
    private val app: AppInfo,
    private val downloadState: State<DownloadState>,
    private val downloadManager: DownloadManager,
    private val prefs: PrefsManager,
    private val context: Context,
    private val reviewsState: MutableState<List<ReviewInfo>>,
    private val showReviewDialogState: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    /**
     * The order of the item calls sets the order of the rows, and a skipped condition adds no row
     * at all.
     */
    override fun invoke(listScope: LazyListScope) {
        listScope.item {
            AppDetailHeader(app)
        }

        // The State object is passed rather than its value, so the actions row reads whatever
        // download state is current when it composes.
        listScope.item {
            AppDownloadActions(
                downloadState = downloadState,
                downloadManager = downloadManager,
                app = app,
                prefs = prefs,
                context = context,
            )
        }

        // Either text is enough. For example, an empty full description with a short one still
        // gets the row.
        if (app.shortDescription.isNotEmpty() || app.description.isNotEmpty()) {
            listScope.item {
                AppDescription(app)
            }
        }

        if (app.screenshots.isNotEmpty()) {
            listScope.item {
                AppScreenshots(app)
            }
        }

        listScope.item {
            AppDetailsSection(app)
        }

        if (app.architectures.isNotEmpty()) {
            listScope.item {
                AppArchitectures(app)
            }
        }

        if (app.permissions.isNotEmpty()) {
            listScope.item {
                AppPermissions(app)
            }
        }

        listScope.item {
            ReviewSection(
                prefs = prefs,
                reviewsState = reviewsState,
                showReviewDialogState = showReviewDialogState,
            )
        }

        // With an empty list, the items call below adds nothing, so this placeholder is the only
        // row after the section.
        if (reviewsState.value.isEmpty()) {
            listScope.item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "Пока нет отзывов",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp,
                    )
                }
            }
        }

        // For example, three reviews add three ReviewItem rows after the section and no
        // placeholder.
        val reviews = reviewsState.value
        listScope.items(reviews) { review ->
            ReviewItem(review)
        }
    }
}
