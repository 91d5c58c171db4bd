/*
 * Tests DownloadManager and DownloadService against a MockWebServer that serves one byte array,
 * with ApiClient's base URL moved to it. The Range headers the server recorded show how a file was
 * split. Other tests cover failed answers, a duplicate start, cancelling, the install intent from
 * the detail screen and the service's notification.
 */
package com.veltetec.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.veltetec.app.data.api.ApiClient
import com.veltetec.app.download.DownloadManager
import com.veltetec.app.download.DownloadService
import com.veltetec.app.download.DownloadState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

class DownloadTest : AppTest() {
    /**
     * A second server used only for file bytes. serve() moves ApiClient's base URL to it for the
     * rest of the test.
     */
    private val files = MockWebServer()

    /**
     * Serves [bytes] as the download, with byte ranges; without [withSize] HEAD gives no size, a
     * [status] answers every GET with it and the whole of [bytes], and [slow] sends 64 KB a tenth of a second.
     */
    private fun serve(bytes: ByteArray, withSize: Boolean = true, status: Int? = null, slow: Boolean = false) {
        files.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // "bytes=375000-749999" becomes [375000, 749999]; both ends are inclusive.
                val range = request.getHeader("Range")?.removePrefix("bytes=")?.split('-')?.map(String::toInt)
                // Throttling is applied to every answer, HEAD answers included.
                return when {
                    request.method == "HEAD" -> MockResponse().setHeader("Accept-Ranges", "bytes").apply { if (withSize) setHeader("Content-Length", bytes.size) }
                    // With a forced status, every GET gets the whole body whether or not it asked
                    // for a range. Otherwise a ranged GET gets 206 with range[0]..range[1], e.g.
                    // 375000 bytes for 0-374999.
                    range == null || status != null -> MockResponse().setResponseCode(status ?: 200).setBody(Buffer().write(bytes))
                    else -> MockResponse().setResponseCode(206).setBody(Buffer().write(bytes, range[0], range[1] - range[0] + 1))
                }.apply { if (slow) throttleBody(65_536, 100, TimeUnit.MILLISECONDS) }
            }
        }
        // The dispatcher answers any path, so whatever path the manager builds from the base URL
        // reaches it.
        ApiClient.baseUrl = files.url("/").toString()
    }

    /**
     * Starts the same download [starts] times on one manager. It then blocks for up to 10 s until
     * the state is COMPLETED or FAILED, and returns the manager for its state and file.
     */
    private fun download(threads: Int, starts: Int = 1) = DownloadManager(context).apply {
        repeat(starts) { download("app", "app", "apk", threads) }
        runBlocking { withTimeout(10_000) { state.first { it.status == DownloadState.Status.COMPLETED || it.status == DownloadState.Status.FAILED } } }
    }

    /**
     * Gives one Range header per recorded request, in arrival order, with null for the HEAD and
     * for any whole-file GET. takeRequest consumes the requests.
     */
    private fun ranges() = List(files.requestCount) { files.takeRequest().getHeader("Range") }

    @Test
    fun aFileOverOneMebibyteDownloadsInParts() {
        val bytes = Random.nextBytes(1_500_000)
        serve(bytes)
        val manager = download(4)
        assertArrayEquals(bytes, manager.getDownloadedFile()!!.readBytes())
        // 1,500,000 bytes over 4 parts gives 375,000 bytes each. The parts may arrive in any
        // order, so the list is sorted by header length: null (the HEAD) first, then lengths 14,
        // 19, 20 and 21, which is also the order of the ranges.
        assertEquals(listOf(null, "bytes=0-374999", "bytes=375000-749999", "bytes=750000-1124999", "bytes=1125000-1499999"), ranges().sortedBy { it?.length })
    }

    @Test
    fun aSmallFileDownloadsInOneRequest() {
        val bytes = Random.nextBytes(1000)
        serve(bytes)
        assertArrayEquals(bytes, download(4).getDownloadedFile()!!.readBytes())
        // For 1000 bytes the server sees a HEAD and one GET without a range.
        assertEquals(listOf(null, null), ranges())
    }

    @Test
    fun aServerThatGivesNoSizeFailsTheDownload() {
        serve(ByteArray(10), withSize = false)
        val state = download(4).state.value
        assertEquals(DownloadState.Status.FAILED, state.status)
        assertEquals("Не удалось определить размер файла", state.error)
    }

    @Test
    fun anErrorOrAnAnswerWithoutTheAskedRangeFailsTheDownload() {
        serve(Random.nextBytes(1000), status = 404)
        assertEquals(DownloadState.Status.FAILED, download(4).state.value.status)
        serve(Random.nextBytes(1_500_000), status = 200)
        // This 200 answer ignores the range and returns all 1,500,000 bytes, and the download must
        // treat that as a failure.
        assertEquals(DownloadState.Status.FAILED, download(4).state.value.status)
    }

    @Test
    fun aSecondStartWhileTheFirstRunsIsIgnored() {
        serve(Random.nextBytes(1000))
        download(4, starts = 2)
        // The server sees the same two requests as for one start, so the second call made none.
        assertEquals(listOf(null, null), ranges())
    }

    @Test
    fun aCancelledDownloadStopsWritingTheFile() {
        // At 64 KB per tenth of a second, one stream of 1,000,000 bytes would take about 1.5 s,
        // which leaves time to cancel partway.
        serve(ByteArray(1_000_000), slow = true)
        val manager = DownloadManager(context).apply { download("app", "app", "apk", 4) }
        // Cancels only once some bytes have arrived, so a partial file exists.
        runBlocking { withTimeout(10_000) { manager.state.first { it.downloadedSize > 0 } } }
        manager.cancel()
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Fodis3App/app.apk")
        // The length is sampled 500 ms after cancelling and again 300 ms later. Equal lengths mean
        // writing stopped.
        Thread.sleep(500)
        val written = file.length()
        Thread.sleep(300)
        assertEquals(written, file.length())
    }

    @Test
    fun theDetailButtonDownloadsAndInstallsThroughTheFileProvider() {
        // As on a device, the public folders lie under the external storage root that FileProvider serves.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        openLink("fodis3app://app/com.nord.chess")
        waitFor("Скачать")
        click("Скачать")
        waitFor("Установить")
        click("Установить")
        val install = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // A content URI with the app's FileProvider authority under its downloads path, with the
        // last segment percent-encoded.
        assertEquals("content://com.veltetec.app.fileprovider/downloads/%D0%A8%D0%B0%D1%85%D0%BC%D0%B0%D1%82%D1%8B.apk", install.dataString)
    }

    @Test
    fun theServicePostsTheFinishedNotification() {
        val intent = Intent(context, DownloadService::class.java).putExtra("app_id", "com.nord.words").putExtra("file_name", "Слова")
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        val text = { notifications.allNotifications.lastOrNull()?.extras?.getString(NotificationCompat.EXTRA_TEXT) }
        // Polls up to 200 times, idling the main looper each time. A miss sleeps 50 ms and returns
        // false so any() keeps polling, which gives about 10 s in all.
        assertTrue((1..200).any { shadowOf(Looper.getMainLooper()).idle(); text() == "Загрузка завершена: Слова.apk" || run { Thread.sleep(50); false } })
        service.destroy()
    }
}
