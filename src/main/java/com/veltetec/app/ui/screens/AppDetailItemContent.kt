/*
 * Renders the top block of an app's detail list item: an 88dp rounded card holding the app's card
 * content, beside a column with its name, its developer and a row of three stats. The instance
 * holds one AppInfo. Content is an extension on LazyItemScope, so it can only be called inside a
 * lazy list item.
 */
package com.veltetec.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.veltetec.app.data.models.AppInfo

/**
 * Контент элемента детального экрана: иконка, название, разработчик и статистика приложения.
 */
class AppDetailItemContent(private val info: AppInfo) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            Card(
                modifier = Modifier.size(88.dp),
                shape = RoundedCornerShape(20.dp)
            ) {
                AppDetailCardContent(info)
            }

            // weight(1f) gives this column all the width left after the 88dp card and the 16dp
            // gap, so long names wrap instead of pushing the card aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    info.name,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // A null developer shows an empty string, so the stats row keeps its vertical
                // position.
                Text(
                    info.developer?.displayName ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // "%.1f" rounds to one decimal, e.g. 4.26 shows as "4.3". It uses the default
                    // locale, so the separator may be a comma.
                    StatItem("⭐", String.format("%.1f", info.rating), "${info.ratingCount} отз.")
                    StatItem("📥", "${info.downloads}", "Загрузок")
                    // Uppercasing affects display only, e.g. "apk" shows as "APK".
                    StatItem("📦", formatFileSize(info.fileSize), info.fileType.uppercase())
                }
            }
        }
    }
}
