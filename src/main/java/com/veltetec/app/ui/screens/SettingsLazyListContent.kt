/*
 * Acts as the settings list builder: when invoked with a LazyListScope it adds a download heading
 * item, then a thread-count item that receives the shared thread state and prefs.
 */
package com.veltetec.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import com.veltetec.app.util.PrefsManager

internal class SettingsLazyListContent(
    private val downloadThreads: MutableIntState,
    private val prefs: PrefsManager
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(content = DownloadSettingsHeading)
        lazyColumn.item {
            DownloadThreadsItem(downloadThreads, prefs)
        }
    }
}
