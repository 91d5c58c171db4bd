/*
 * Downloads one app file over HTTP into a subfolder of the public Downloads directory and reports
 * progress through a StateFlow. download() starts a job on the IO dispatcher that sends a HEAD
 * request to learn the size and whether byte ranges are supported, checks the output path, and
 * then fetches the file either as parallel ranged chunks or as one stream. Every writer adds to
 * one shared byte counter, and a polling coroutine copies that counter into the state every 200
 * ms. Status moves from PREPARING to DOWNLOADING to COMPLETED, or ends as FAILED or CANCELLED.
 */
package com.veltetec.app.download

import android.content.Context
import android.os.Environment
import com.veltetec.app.data.api.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Request

class DownloadManager(private val context: Context) {
    private val _state = MutableStateFlow(DownloadState())
    val state: StateFlow<DownloadState> = _state
    /**
     * Shared by all chunk coroutines; the atomic add keeps concurrent writers from losing counts.
     * It is reset only after the previous job has finished.
     */
    private val downloadedBytes = AtomicLong(0)
    private var downloadJob: Job? = null
    private val client = ApiClient.downloadClient()

    fun download(appId: String, fileName: String, fileType: String, numThreads: Int = 4) {
        // A job still preparing counts as running too; a cancelled one may still be finishing its
        // last read, so the new job waits for it before touching the file or the counter.
        if (_state.value.status == DownloadState.Status.DOWNLOADING || downloadJob?.isActive == true) return
        val previousJob = downloadJob

        downloadJob = CoroutineScope(Dispatchers.IO).launch {
            previousJob?.join()
            try {
                val safeName = "${fileName}.${fileType}"
                _state.value = DownloadState(appId, safeName, status = DownloadState.Status.PREPARING, threads = numThreads)

                // HEAD request для размера
                val headReq = Request.Builder().url("${ApiClient.baseUrl}api/apps/$appId/download").head().build()
                val headResp = client.newCall(headReq).execute()
                // A missing or non-numeric Content-Length gives 0, which the check below turns
                // into FAILED.
                val totalSize = headResp.header("Content-Length")?.toLongOrNull() ?: 0L
                val acceptRanges = headResp.header("Accept-Ranges") == "bytes"
                headResp.close()

                if (totalSize == 0L) {
                    _state.value = _state.value.copy(status = DownloadState.Status.FAILED, error = "Не удалось определить размер файла")
                    return@launch
                }

                // Подготовка файла
                val downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Fodis3App")
                downloadsDir.mkdirs()
                val outFile = File(downloadsDir, safeName)
                // The canonical path must sit strictly inside the folder. A name containing "../"
                // resolves outside it and is rejected before any bytes are written.
                if (!outFile.canonicalPath.startsWith(downloadsDir.canonicalPath + File.separator)) {
                    _state.value = _state.value.copy(status = DownloadState.Status.FAILED, error = "Недопустимое имя файла")
                    return@launch
                }
                downloadedBytes.set(0)

                _state.value = _state.value.copy(totalSize = totalSize, status = DownloadState.Status.DOWNLOADING)

                // Parallel chunks only pay off above 1 MiB (1,048,576 bytes), and only when the
                // server said it honours byte ranges and more than one thread was asked for.
                val useMulti = acceptRanges && totalSize > 1024 * 1024 && numThreads > 1

                if (useMulti) {
                    multiThreadDownload(appId, outFile, totalSize, numThreads)
                } else {
                    singleThreadDownload(appId, outFile, totalSize)
                }

                // downloadedSize is set to totalSize because the last poll may lag behind.
                if (isActive) {
                    _state.value = _state.value.copy(status = DownloadState.Status.COMPLETED, downloadedSize = totalSize)
                }
            } catch (e: CancellationException) {
                _state.value = _state.value.copy(status = DownloadState.Status.CANCELLED)
            } catch (e: Exception) {
                _state.value = _state.value.copy(status = DownloadState.Status.FAILED, error = e.message ?: "Ошибка загрузки")
            }
        }
    }

    private suspend fun multiThreadDownload(appId: String, outFile: File, totalSize: Long, numThreads: Int) = coroutineScope {
        // Integer division, so the last chunk takes the remainder. For example, 10,000,003 bytes
        // over 4 threads gives chunkSize 2,500,000; chunk 0 covers 0..2,499,999 and chunk 3 covers
        // 7,500,000..10,000,002.
        val chunkSize = totalSize / numThreads
        val raf = RandomAccessFile(outFile, "rw")
        // Preallocates the full length so each chunk can seek to its offset and write in any
        // order.
        raf.setLength(totalSize)
        raf.close()

        // Отдельный прогресс-поток
        val progressJob = launch {
            while (isActive) {
                _state.value = _state.value.copy(downloadedSize = downloadedBytes.get())
                delay(200)
            }
        }

        // If any chunk throws, coroutineScope cancels the sibling chunks and the progress poller,
        // and the exception reaches download()'s catch.
        val jobs = (0 until numThreads).map { i ->
            async(Dispatchers.IO) {
                val start = i * chunkSize
                val end = if (i == numThreads - 1) totalSize - 1 else start + chunkSize - 1
                downloadChunk(appId, outFile, start, end)
            }
        }
        jobs.awaitAll()
        progressJob.cancel()
    }

    /**
     * Fetches the inclusive byte range start..end and writes it at the same offset. Each call
     * opens its own RandomAccessFile, so file pointers of concurrent chunks do not interfere.
     */
    private suspend fun downloadChunk(appId: String, outFile: File, start: Long, end: Long) {
        val req = Request.Builder()
            .url("${ApiClient.baseUrl}api/apps/$appId/download")
            .addHeader("Range", "bytes=$start-$end")
            .build()

        val response = client.newCall(req).execute()
        // Only 206 carries the asked range; any other answer would put wrong bytes at this offset.
        if (response.code != 206) {
            response.close()
            throw Exception("HTTP ${response.code}")
        }
        val body = response.body ?: throw Exception("Empty response")

        val raf = RandomAccessFile(outFile, "rw")
        val input = body.byteStream()
        try {
            raf.seek(start)
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                // A blocking read does not react to coroutine cancellation, so the check runs
                // between buffers to stop promptly after cancel().
                currentCoroutineContext().ensureActive()
                raf.write(buffer, 0, bytesRead)
                downloadedBytes.addAndGet(bytesRead.toLong())
            }
        } finally {
            // Closed on every path, a failed or cancelled read included.
            raf.close()
            input.close()
            body.close()
            response.close()
        }
    }

    /**
     * Streams the whole body in one request. The progress poller is a child of this scope, so an
     * exception thrown in the block also cancels it.
     */
    private suspend fun singleThreadDownload(appId: String, outFile: File, totalSize: Long) = coroutineScope {
        val req = Request.Builder().url("${ApiClient.baseUrl}api/apps/$appId/download").build()
        val response = client.newCall(req).execute()
        // An error answer's body is an error page, not the file.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("HTTP ${response.code}")
        }
        val body = response.body ?: throw Exception("Empty response")

        // Отдельный прогресс-поток
        val progressJob = launch {
            while (isActive) {
                _state.value = _state.value.copy(downloadedSize = downloadedBytes.get())
                delay(200)
            }
        }

        try {
            // FileOutputStream creates or truncates the file, so leftovers from an earlier attempt
            // are overwritten.
            FileOutputStream(outFile).use { output ->
                val buffer = ByteArray(8192)
                val input = body.byteStream()
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    ensureActive()
                    output.write(buffer, 0, bytesRead)
                    downloadedBytes.addAndGet(bytesRead.toLong())
                }
                input.close()
            }
        } finally {
            // Closed on every path, a failed or cancelled read included.
            body.close()
            response.close()
        }
        progressJob.cancel()
    }

    /**
     * Publishes CANCELLED at once, before the job has actually stopped. That is why download()
     * also checks whether the job is still active, and why a new job joins the old one first.
     */
    fun cancel() {
        downloadJob?.cancel()
        _state.value = _state.value.copy(status = DownloadState.Status.CANCELLED)
    }

    /**
     * Only replaces the state with defaults; downloadJob is left as it is.
     */
    fun reset() {
        _state.value = DownloadState()
    }

    /**
     * Rebuilds the path from the same folder and the stored fileName. It returns null unless the
     * status is COMPLETED and the file still exists.
     */
    fun getDownloadedFile(): File? {
        val s = _state.value
        if (s.status != DownloadState.Status.COMPLETED) return null
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Fodis3App")
        val file = File(dir, s.fileName)
        return if (file.exists()) file else null
    }
}
