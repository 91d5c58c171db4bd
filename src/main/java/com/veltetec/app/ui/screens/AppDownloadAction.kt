/*
 * Packages a download request as a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected.
 */
package com.veltetec.app.ui.screens

import com.veltetec.app.data.models.AppInfo
import com.veltetec.app.download.DownloadManager
import com.veltetec.app.util.PrefsManager

/**
 * Действие скачивания приложения.
 */
class AppDownloadAction(
    private val downloadManager: DownloadManager,
    private val info: AppInfo,
    private val prefs: PrefsManager
) : () -> Unit {
    override fun invoke() {
        // downloadThreads is read on each invoke rather than stored at construction.
        downloadManager.download(info.appId, info.name, info.fileType, prefs.downloadThreads)
    }
}
