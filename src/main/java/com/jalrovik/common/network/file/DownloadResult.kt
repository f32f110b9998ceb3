/*
 * Holds a download state in one untyped value: a Failure or a Progress marker, or any other value
 * meaning success.
 */
package com.jalrovik.common.network.file

class DownloadResult(
    val value: Any?
) {
    companion object {
        fun <T> success(value: T) = DownloadResult(value)
        fun failure(value: Throwable) = DownloadResult(Failure(value))
        fun progress(currentLength: Long, length: Long, progress: Float) = DownloadResult(Progress(currentLength, length, progress))
    }

    /**
     * A null value also counts as success, since only the two marker types are excluded.
     */
    val isSuccess: Boolean
        get() = value !is Failure && value !is Progress
    val isFailure: Boolean
        get() = value is Failure
    val isLoading: Boolean
        get() = value is Progress

    data class Failure(
        val exception: Throwable
    )

    data class Progress(
        val currentLength: Long, val length: Long, val progress: Float
    )
}
