/*
 * Ties the model download, the embedding and the stored owner print together. enroll embeds each
 * line, averages the prints through SpeakerGate and writes the result to printFile. judge reads
 * that file back, embeds the new clip and lets SpeakerGate decide. The embedder is built on first
 * use and then shared, and lock keeps embedding and deleteModel from running at the same time.
 * enrolled mirrors whether the print file exists and changes only in enroll and forget.
 */
package com.peldetia.core.voice.speaker

import ai.onnxruntime.OrtException
import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Decides whether a clip is the owner's voice.
 *
 * It only glues things together: every decision is made by [SpeakerGate],
 * embeddings come from [SpeakerEmbedder], and the model file is fetched by
 * [VoiceModelDownloader].
 */
class VoiceId(
    context: Context,
    modelUrl: String = MODEL_URL,
) : SpeakerJudge {
    private val app = context.applicationContext

    private val modelFile = File(app.filesDir, "voice/$MODEL_NAME")

    /** Kept out of backups. */
    internal val printFile = File(app.noBackupFilesDir, "voiceprint.bin")

    val downloader = VoiceModelDownloader(modelUrl, MODEL_SHA256, MODEL_BYTES, modelFile)

    /**
     * Starts true when a print is left over from an earlier run.
     */
    private val _enrolled = MutableStateFlow(printFile.isFile)
    val enrolled: StateFlow<Boolean> = _enrolled.asStateFlow()

    /**
     * Built on the first embed and cleared by deleteModel; it is read and written only under lock.
     */
    private var embedder: SpeakerEmbedder? = null

    /** Guards [embedder] so embedding and deleting the model never overlap. */
    private val lock = Mutex()

    /** Is the model on disk and verified? */
    fun modelReady(): Boolean = downloader.isReady

    /**
     * Builds the owner's voice-print from the given lines.
     *
     * @return false if any line could not be embedded; the previous print,
     *   if any, stays in place
     */
    suspend fun enroll(lines: List<ShortArray>): Boolean = withContext(Dispatchers.Default) {
        val prints = lines.mapNotNull { embed(it) }
        // All or nothing: if any line yields no print, or there are no lines, nothing is written.
        // Example: three lines that give two prints return false.
        if (prints.size < lines.size || prints.isEmpty()) return@withContext false
        val averaged = SpeakerGate.average(prints)

        // .tmp+rename: an interrupted write leaves the previous print intact.
        val tmp = File(printFile.path + ".tmp")
        // The layout is an Int count followed by that many floats, in the same order ownerPrint
        // reads them.
        DataOutputStream(tmp.outputStream().buffered()).use { out ->
            out.writeInt(averaged.size)
            for (v in averaged) out.writeFloat(v)
        }
        printFile.delete()
        val ok = tmp.renameTo(printFile)
        // Reflects whether a print file exists afterwards, which does not depend on whether this
        // rename succeeded.
        _enrolled.value = printFile.isFile
        ok
    }

    /** Does this clip hold enough speech to be used? */
    fun usableLine(pcm: ShortArray): Boolean =
        SpeakerGate.speechSeconds(pcm) >= MIN_LINE_SPEECH_SECONDS

    override suspend fun judge(pcm: ShortArray): SpeakerVerdict = withContext(Dispatchers.Default) {
        // Before enrollment every clip comes back UNSURE.
        val owner = ownerPrint() ?: return@withContext SpeakerVerdict.UNSURE
        // A failing embedding falls back to UNSURE instead of propagating.
        val ambient = runCatching { embed(pcm) }.getOrNull()
            ?: return@withContext SpeakerVerdict.UNSURE
        // A print of another size cannot be compared, and cosine would throw on it.
        if (ambient.size != owner.size) return@withContext SpeakerVerdict.UNSURE
        SpeakerGate.decide(SpeakerGate.cosine(owner, ambient), SpeakerGate.speechSeconds(pcm))
    }

    /** Deletes the voice-print. The model stays on disk. */
    fun forget() {
        printFile.delete()
        _enrolled.value = false
    }

    /** Closes the embedder and deletes the model. */
    suspend fun deleteModel() {
        // Holding the lock means no embed is running when the session closes. The next embed then
        // sees modelReady as false and returns null.
        lock.withLock {
            embedder?.close()
            embedder = null
            downloader.delete()
        }
    }

    /** The stored print, or null if it is missing, unreadable or of a bad size. */
    private fun ownerPrint(): FloatArray? = runCatching {
        DataInputStream(printFile.inputStream().buffered()).use { input ->
            val n = input.readInt()
            // Rejects an implausible count from a damaged file. A file too short for n floats
            // throws EOFException, which runCatching also turns into null.
            if (n !in 1..4096) return@runCatching null
            FloatArray(n) { input.readFloat() }
        }
    }.getOrNull()

    @Throws(OrtException::class)
    private suspend fun embed(pcm: ShortArray): FloatArray? = lock.withLock {
        if (!modelReady()) return@withLock null
        // Reuses the cached embedder and creates it from modelFile only the first time.
        val emb = embedder ?: SpeakerEmbedder(modelFile).also { embedder = it }
        emb.embed(pcm)
    }

    companion object {
        const val MODEL_NAME = "voice-id-v1.onnx"

        const val MODEL_URL = "https://downloads.example/models/voice-id-v1.onnx"
        const val MODEL_SHA256 = "e7f32ccc60c180480a10eda4e2cd8aaa89ef80d44329e66600e79d513e3651c9"
        const val MODEL_BYTES = 29_597_136L

        /** Under this many seconds of speech a line is not used. */
        const val MIN_LINE_SPEECH_SECONDS = 1.5f

        /** Whether the ONNX Runtime native library loads on this device; computed once. */
        val supportedOnThisPhone: Boolean by lazy {
            // Any failure to load, including UnsatisfiedLinkError, yields false rather than
            // escaping.
            runCatching { System.loadLibrary("onnxruntime") }.isSuccess
        }
    }
}
