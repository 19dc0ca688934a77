/*
 * Converts 16 kHz float samples into one row of log mel energies per overlapping frame. The
 * constructor precomputes the frame sizes, window, triangular mel filters and FFT twiddle tables
 * once. compute then cuts frames, conditions each one, takes an in-place FFT, sums the power
 * spectrum through the filters and takes a clamped log. Its scratch buffers are local to each
 * call, and fresh output rows are allocated every time.
 */
package com.peldetia.core.voice.speaker

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * 80-bin log-mel filterbank features, the input format WeSpeaker models expect.
 *
 *  - kaldi mel scale (`1127 * ln(1 + f/700)`), as torchaudio's kaldi-compatible
 *    fbank uses. The FFT bins are weighted onto triangular filters on this scale.
 *  - Per frame: DC offset removed, then 0.97 pre-emphasis, then windowing —
 *    kaldi's order of operations.
 *  - Povey window: Hann raised to the power 0.85.
 *  - low-frequency floor at 20 Hz.
 *  - log(max(energy, float epsilon)). The clamp sets the near-zero bins, so it
 *    must carry the same constant as the reference or the quietest mel bins
 *    come out wrong.
 *
 * CMVN is not applied here. WeSpeaker subtracts the per-utterance mean over
 * time, which needs the whole clip. [SpeakerEmbedder.embed] applies it once the
 * frames exist.
 */
@Suppress("LongMethod")
internal class Fbank(
    private val sampleRate: Int = 16_000,
    private val numBins: Int = 80,
    private val frameLengthMs: Float = 25f, // kaldi frame-length
    private val frameShiftMs: Float = 10f, // kaldi frame-shift
    private val preemphasis: Float = 0.97f, // kaldi preemphasis-coefficient
    private val lowFreq: Float = 20f, // torchaudio low_freq
) {
    private val frameLength = (sampleRate * frameLengthMs / 1000f).toInt() // 400
    private val frameShift = (sampleRate * frameShiftMs / 1000f).toInt() // 160
    /**
     * highestOneBit(399) is 256, and shifting once gives 512, the smallest power of two that holds
     * a 400-sample frame; subtracting one first keeps an exact power of two from doubling.
     */
    private val fftSize = Integer.highestOneBit(frameLength - 1) shl 1 // 512, round_to_power_of_two

    // Povey window: (0.5 - 0.5*cos(2πn/(N-1)))^0.85.
    private val window = FloatArray(frameLength) { i ->
        val h = 0.5 - 0.5 * cos(2.0 * PI * i / (frameLength - 1).toDouble())
        h.pow(0.85).toFloat()
    }

    /**
     * Declared after fftSize because buildMelBanks reads it; moving this line above fftSize would
     * build the filters against a zero fftSize.
     */
    private val melBanks: List<MelBank> = buildMelBanks()

    // Twiddle tables for one FFT size, so the inner loop reads instead of calling
    // cos/sin per butterfly.
    private val cosTable = DoubleArray(fftSize / 2) { cos(-2.0 * PI * it / fftSize) }
    /**
     * Half a period is enough, because the butterfly index k * step stays below fftSize / 2 at
     * every stage.
     */
    private val sinTable = DoubleArray(fftSize / 2) { sin(-2.0 * PI * it / fftSize) }

    /** Number of frames [compute] will produce for [samples] of audio. */
    fun frameCount(samples: Int): Int =
        if (samples < frameLength) 0 else 1 + (samples - frameLength) / frameShift

    /** Log-mel filterbank features, one row of [numBins] per frame of 16 kHz [samples]. */
    fun compute(samples: FloatArray): Array<FloatArray> {
        // One second of audio, 16000 samples, gives 1 + (16000 - 400) / 160 = 98 frames; trailing
        // samples that do not fill a whole frame are dropped.
        val frames = frameCount(samples.size)
        // These scratch buffers are reused across frames, which is why the padding and the
        // imaginary parts are re-zeroed for every frame.
        val re = DoubleArray(fftSize)
        val im = DoubleArray(fftSize)
        val power = DoubleArray(fftSize / 2 + 1)
        val features = Array(frames) { FloatArray(0) }

        for (f in 0 until frames) {
            val start = f * frameShift

            // Remove DC offset, then pre-emphasise, then window.
            var mean = 0.0
            for (i in 0 until frameLength) mean += samples[start + i]
            mean /= frameLength
            for (i in 0 until frameLength) re[i] = samples[start + i] - mean
            // Runs backwards so each sample subtracts its predecessor's value before that
            // predecessor is itself modified.
            for (i in frameLength - 1 downTo 1) re[i] -= preemphasis * re[i - 1]
            // The first sample has no predecessor, so it is scaled by 1 - 0.97 = 0.03 instead.
            re[0] -= preemphasis * re[0]
            for (i in 0 until frameLength) re[i] *= window[i]
            for (i in frameLength until fftSize) re[i] = 0.0
            im.fill(0.0)

            fft(re, im)

            // Only bins 0 to fftSize / 2 are kept because the input is real and the upper half
            // mirrors them; that is 257 bins at the defaults.
            for (i in 0..fftSize / 2) power[i] = re[i] * re[i] + im[i] * im[i]

            val logMel = FloatArray(numBins)
            for (b in 0 until numBins) {
                val bank = melBanks[b]
                var energy = 0.0
                for (j in bank.weights.indices) energy += bank.weights[j] * power[bank.offset + j]
                logMel[b] = ln(max(energy, EPSILON)).toFloat()
            }
            features[f] = logMel
        }
        return features
    }

    private class MelBank(val offset: Int, val weights: DoubleArray)

    private fun buildMelBanks(): List<MelBank> {
        /**
         * Bins are 31.25 Hz apart at the defaults; the Nyquist bin 256 lies outside the loop and
         * is never weighted.
         */
        val numFftBins = fftSize / 2
        val binIncrement = sampleRate.toDouble() / fftSize
        val melLow = mel(lowFreq.toDouble())
        val melHigh = mel(sampleRate / 2.0)
        /**
         * numBins + 2 equally spaced mel points bound the filters, so each triangle spans two
         * steps and its edges sit on its neighbours' centres.
         */
        val step = (melHigh - melLow) / (numBins + 1)

        return List(numBins) { b ->
            val left = melLow + b * step
            val center = left + step
            val right = center + step
            val w = ArrayList<Double>()
            var offset = -1
            for (k in 0 until numFftBins) {
                val frequency = binIncrement * k
                val m = mel(frequency)
                if (m > left && m < right) {
                    if (offset < 0) offset = k
                    val weight = if (m <= center) (m - left) / (center - left)
                    else (right - m) / (right - center)
                    w.add(weight)
                } else if (offset >= 0) {
                    break // contiguous support — triangle is closed
                }
            }
            // A filter that catches no bin gets offset 0 and no weights, so its energy is 0 and
            // its log is the epsilon floor.
            MelBank(max(offset, 0), w.toDoubleArray())
        }
    }

    /** Radix-2 Cooley–Tukey, in place. [re] and [im] are length [fftSize], a power of two. */
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        // Bit-reversal permutation.
        var j = 0
        // Reversed-increment counter: for n = 8, i = 1 maps to j = 4 and i = 3 maps to j = 6, and
        // the i < j test swaps each pair only once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // At len = 2 the stride is n / 2 and only the unit twiddle is read; at len = n the
            // stride is 1 and every table entry is used.
            val step = n / len // twiddle-table stride for this stage
            var i = 0
            while (i < n) {
                for (k in 0 until len / 2) {
                    val wr = cosTable[k * step]
                    val wi = sinTable[k * step]
                    val tr = re[i + k + len / 2] * wr - im[i + k + len / 2] * wi
                    val ti = re[i + k + len / 2] * wi + im[i + k + len / 2] * wr
                    re[i + k + len / 2] = re[i + k] - tr
                    im[i + k + len / 2] = im[i + k] - ti
                    re[i + k] += tr
                    im[i + k] += ti
                }
                i += len
            }
            len = len shl 1
        }
    }

    private companion object {
        // ~1.19e-7, single-precision machine epsilon, the floor the log energy
        // is clamped to.
        val EPSILON: Double = Math.ulp(1f).toDouble()

        /**
         * At 700 Hz this gives 1127 * ln 2, about 781.2 mel.
         */
        fun mel(hz: Double): Double = 1127.0 * ln(1.0 + hz / 700.0)
    }
}
