/*
 * Wraps an ONNX speaker model. embed turns 16-bit PCM into fbank rows, centres each mel bin over
 * the clip, runs one inference and scales the output to unit length. The session is created in the
 * constructor and held until close, so one instance serves many embed calls.
 */
package com.peldetia.core.voice.speaker

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer

/**
 * Turns a short spoken sample into a speaker embedding: fbank → per-utterance
 * CMVN → one ONNX forward → L2 normalise.
 *
 * Samples shorter than [MIN_FRAMES] frames are refused.
 */
class SpeakerEmbedder(model: File) : AutoCloseable {

    private val env = OrtEnvironment.getEnvironment()
    private val session = env.createSession(model.path, OrtSession.SessionOptions())

    // The model's first input takes the [1, T, bins] features.
    private val input: String = session.inputNames.first()

    private val fbank = Fbank()

    /**
     * Embedding for [pcm] (16-bit mono 16 kHz), or null when the sample is too short
     * to trust or the output has no length. A null is a rejection, not an error.
     */
    @Throws(OrtException::class)
    fun embed(pcm: ShortArray): FloatArray? {
        // Dividing by 32768 maps the 16-bit range to [-1, 1).
        val samples = FloatArray(pcm.size) { pcm[it] / 32768f }
        val frames = fbank.compute(samples)
        // 50 frames need 400 + 49 * 160 = 8240 samples, about half a second at 16 kHz.
        if (frames.size < MIN_FRAMES) return null

        // Per-utterance CMVN: subtract each mel bin's mean over time.
        val bins = frames[0].size
        val mean = FloatArray(bins)
        for (row in frames) for (b in 0 until bins) mean[b] += row[b]
        for (b in 0 until bins) mean[b] /= frames.size

        val flat = FloatArray(frames.size * bins)
        var i = 0
        // Flattening row by row, one frame after another, matches the [1, frames, bins] shape
        // passed below.
        for (row in frames) for (b in 0 until bins) flat[i++] = row[b] - mean[b]

        val tensor = OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(flat),
            longArrayOf(1, frames.size.toLong(), bins.toLong()),
        )
        // Both the tensor and the run result are closed by use blocks, including on the early null
        // return.
        tensor.use { input ->
            session.run(mapOf(this.input to input)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val out = (result[0].value as Array<FloatArray>)[0]

                var sum = 0.0
                for (v in out) sum += v * v
                // An all-zero output has no direction, so it is rejected instead of being divided
                // by zero.
                val norm = kotlin.math.sqrt(sum).toFloat().takeIf { it > 0f } ?: return null
                return FloatArray(out.size) { out[it] / norm }
            }
        }
    }

    override fun close() = session.close()

    private companion object {
        /** Minimum number of feature frames an embedding is computed from. */
        const val MIN_FRAMES = 50
    }
}
