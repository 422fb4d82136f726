/*
 * Streams an HTTP response body into an archive file and reports progress after each chunk. Chunks
 * of up to DEFAULT_BUFFER_SIZE bytes are appended, and progress goes both to the worker's
 * notification and to its WorkManager progress data.
 */
package com.zenretor.domancards.workers

import androidx.work.workDataOf
import io.ktor.client.call.receive
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import io.ktor.utils.io.readRemaining
import java.io.File
import kotlin.io.appendBytes

class ArchiveResponseWriter(private val archiveFile: File, private val worker: LoadingWorker) : suspend (HttpResponse) -> Unit {
    override suspend fun invoke(response: HttpResponse) {
        val channel: ByteReadChannel = response.call.receive()
        val contentLength = response.contentLength() ?: 0L
        while (!channel.isClosedForRead) {
            val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
            while (!packet.endOfInput) {
                archiveFile.appendBytes(packet.readBytes())
                // The download covers 0 to 70 of the overall percentage; for example, 500 of 1000
                // bytes gives 35. When the length is unknown, 100 is reported.
                val progress = if (contentLength > 0) archiveFile.length().toDouble() / contentLength * 70 else 100.0
                worker.updateNotification(progress.toInt())
                worker.setProgressAsync(workDataOf("PROGRESS" to (progress).toInt()))
            }
        }
    }
}
