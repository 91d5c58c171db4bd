/*
 * Holds an immutable snapshot of one download and derives its progress from byte counts.
 */
package com.veltetec.app.download

data class DownloadState(
    val appId: String = "",
    val fileName: String = "",
    val totalSize: Long = 0,
    val downloadedSize: Long = 0,
    val status: Status = Status.IDLE,
    val threads: Int = 4,
    val error: String? = null
) {
    /**
     * Example: 50 of 200 bytes gives 0.25, and a zero total gives 0 with no division.
     */
    val progress: Float get() = if (totalSize > 0) downloadedSize.toFloat() / totalSize else 0f
    /**
     * Truncates, so 199 of 200 gives 99.
     */
    val progressPercent: Int get() = (progress * 100).toInt()

    enum class Status {
        IDLE, PREPARING, DOWNLOADING, MERGING, COMPLETED, FAILED, CANCELLED
    }
}
