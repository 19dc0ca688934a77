/*
 * Downloads a voice model over HTTP into a ".part" file beside the target, resuming with a Range
 * request, and renames it into place only after its length and SHA-256 both match. isReady and
 * downloadedBytes read only the files on disk, so progress survives restarts. download reports
 * progress through a callback and returns a Result instead of throwing on I/O errors.
 */
package com.peldetia.core.voice.speaker

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Downloads, verifies and stores the voice model. */
class VoiceModelDownloader(
    private val url: String,
    private val sha256: String,
    private val sizeBytes: Long,
    private val target: File,
    private val open: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) {
    // The partial file is the target path plus ".part", and its length is the resume offset.
    val part: File get() = File(target.path + ".part")

    // Readiness checks only the length, not the hash, which download verifies before the rename.
    val isReady: Boolean get() = target.isFile && target.length() == sizeBytes

    // Gives progress without the network: the full size once ready, else the partial length, else
    // zero.
    fun downloadedBytes(): Long = when {
        isReady -> sizeBytes
        part.isFile -> part.length()
        else -> 0
    }

    /** Resumes where it left off. The file is kept only if its size and hash match. */
    suspend fun download(onProgress: (done: Long, total: Long) -> Unit): Result =
        withContext(Dispatchers.IO) {
            if (isReady) return@withContext Result.Ready
            target.parentFile?.mkdirs()

            try {
                var done = if (part.isFile) part.length() else 0
                if (done > sizeBytes) {                          // a partial larger than the model
                    part.delete()
                    done = 0
                }

                if (done < sizeBytes) {
                    val conn = open(URL(url))
                    conn.connectTimeout = 10_000
                    conn.readTimeout = 20_000
                    // With 1000 bytes saved, this asks for "bytes=1000-", and a 206 reply is
                    // appended after them.
                    if (done > 0) conn.setRequestProperty("Range", "bytes=$done-")

                    try {
                        val code = conn.responseCode
                        // Resetting done to zero also makes the output stream below truncate the
                        // partial instead of appending to it.
                        if (code == HttpURLConnection.HTTP_OK) done = 0                  // no range support — start over
                        else if (code != HttpURLConnection.HTTP_PARTIAL) return@withContext Result.Failed("The download server answered $code")

                        conn.inputStream.use { input ->
                            FileOutputStream(part, done > 0).use { out ->
                                val buf = ByteArray(64 * 1024)
                                onProgress(done, sizeBytes)
                                while (true) {
                                    // Cancellation is checked between 64 KiB chunks, and the
                                    // partial written so far stays on disk for a later resume.
                                    coroutineContext.ensureActive()
                                    val n = input.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    // After this break the partial is longer than sizeBytes, so
                                    // the size check below deletes it and returns Corrupt.
                                    if (done > sizeBytes) break    // the server sent more than expected
                                    onProgress(done, sizeBytes)
                                }
                            }
                        }
                    } finally {
                        conn.disconnect()
                    }
                }

                // A short partial is kept, so the next call resumes from its length.
                if (part.length() < sizeBytes) {
                    return@withContext Result.Failed("The download stopped early")
                }

                // Keep the file only if both size and hash match.
                if (part.length() != sizeBytes || !sha256Of(part).equals(sha256, ignoreCase = true)) {
                    part.delete()
                    return@withContext Result.Corrupt
                }
                target.delete()
                // If the rename fails, the verified partial stays in place.
                if (!part.renameTo(target)) return@withContext Result.Failed("Couldn't save the file")
                Result.Ready
            } catch (e: IOException) {
                // Network and file errors become Failed with the exception message, and the
                // partial is not deleted.
                Result.Failed(e.message ?: "No connection")
            }
        }

    fun delete() {
        target.delete()
        part.delete()
    }

    // Corrupt means the partial was deleted, while Failed leaves it on disk.
    sealed interface Result {
        data object Ready : Result
        data class Failed(val message: String) : Result
        data object Corrupt : Result
    }

    companion object {
        @Throws(IOException::class)
        fun sha256Of(file: File): String {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, 64 characters in all, which download
            // compares case-insensitively.
            return md.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
