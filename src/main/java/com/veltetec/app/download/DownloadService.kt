/*
 * Runs a foreground service that starts one download through DownloadManager and shows its
 * progress in a single notification with id 1. onCreate must create the manager before
 * onStartCommand or any bound client reaches the lateinit field. A coroutine watches the manager's
 * state flow and redraws the notification on each state. Completed, failed and cancelled states
 * stop the service, and onDestroy cancels the watcher's scope.
 */
package com.veltetec.app.download

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.veltetec.app.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DownloadService : Service() {

    private val binder = DownloadBinder()
    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and the main dispatcher
     * lets the watcher call notify and stopSelf directly.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    lateinit var downloadManager: DownloadManager

    inner class DownloadBinder : Binder() {
        /**
         * The getter reads the field on each access, so clients get the instance created in
         * onCreate.
         */
        val manager: DownloadManager get() = downloadManager
    }

    override fun onCreate() {
        super.onCreate()
        downloadManager = DownloadManager(this)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Without an app id nothing starts, and START_NOT_STICKY keeps the system from
            // restarting the service.
            val appId = it.getStringExtra("app_id") ?: return START_NOT_STICKY
            val fileName = it.getStringExtra("file_name") ?: "app"
            val fileType = it.getStringExtra("file_type") ?: "apk"
            val threads = it.getIntExtra("threads", 4)

            // Goes to the foreground before the download begins, and progress 0 shows an
            // indeterminate bar.
            startForeground(1, buildNotification("Подготовка загрузки...", 0))

            downloadManager.download(appId, fileName, fileType, threads)

            scope.launch {
                // collectLatest cancels an unfinished block when a newer state arrives, so a new
                // state can cut short a pending delay before stopSelf.
                downloadManager.state.collectLatest { state ->
                    val manager = getSystemService(NotificationManager::class.java)!!
                    when (state.status) {
                        DownloadState.Status.DOWNLOADING -> {
                            manager.notify(1,
                                buildNotification(
                                    "${state.fileName} — ${state.progressPercent}%",
                                    state.progressPercent
                                ))
                        }
                        DownloadState.Status.COMPLETED -> {
                            manager.notify(1,
                                buildNotification("Загрузка завершена: ${state.fileName}", 100))
                            // The pause keeps the final message on screen before the service
                            // stops.
                            delay(2000)
                            stopSelf()
                        }
                        DownloadState.Status.FAILED -> {
                            manager.notify(1,
                                buildNotification("Ошибка: ${state.error}", 0))
                            delay(3000)
                            stopSelf()
                        }
                        DownloadState.Status.CANCELLED -> {
                            // Cancellation stops at once without changing the notification.
                            stopSelf()
                        }
                        else -> {}
                    }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Progress 100 lets the user dismiss the notification, 0 shows an indeterminate bar, and 45
     * shows a fixed bar at 45 of 100 that stays ongoing.
     */
    internal fun buildNotification(text: String, progress: Int): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pi = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(this, "downloads")
            .setContentTitle("Fodis3App")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentIntent(pi)
            .setOngoing(progress < 100)
            .setProgress(100, progress, progress == 0)
            .build()
    }

    override fun onDestroy() {
        // Cancelling the scope ends the watcher so it does not outlive the service.
        scope.cancel()
        super.onDestroy()
    }
}
