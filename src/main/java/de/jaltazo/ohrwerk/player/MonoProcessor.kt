package de.jaltazo.ohrwerk.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import de.jaltazo.ohrwerk.model.MonoMode
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/**
 * Mischt Stereo zu Mono bzw. kopiert eine nur einseitig belegte Spur auf beide Ohren.
 * Arbeitet direkt auf den PCM-Bytes.
 */
class MonoProcessor : BaseAudioProcessor() {

    /**
     * Set in onConfigure. It picks 8-byte float frames or 4-byte 16-bit frames.
     */
    private var isFloat = false

    /** Einstellung „Mono-Ausgabe" aus den Einstellungen. */
    @Volatile var mode = MonoMode.AUTOMATIC

    /** Aktuelle Mischmatrix ([l→L, r→L, l→R, r→R]); glatt übergeblendet. */
    private var matrix = PASS_THROUGH

    /**
     * Returning NOT_SET leaves the processor inactive, so non-stereo audio and other encodings
     * bypass it.
     */
    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // Nur Stereo lässt sich sinnvoll in Mono mischen; alles andere unverändert durchreichen.
        if (inputAudioFormat.channelCount != 2) return AudioProcessor.AudioFormat.NOT_SET
        isFloat = when (inputAudioFormat.encoding) {
            C.ENCODING_PCM_16BIT -> false
            C.ENCODING_PCM_FLOAT -> true
            else -> return AudioProcessor.AudioFormat.NOT_SET
        }
        // Ausgabeformat = Eingabeformat (gleiche Byte-Stärke; das Signal wird nur „umsortiert").
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return

        // This sets the byte order on the input buffer itself. The absolute reads in sample rely
        // on it.
        val input = inputBuffer.order(ByteOrder.nativeOrder())
        val output = replaceOutputBuffer(remaining).order(ByteOrder.nativeOrder())
        val frameBytes = if (isFloat) 8 else 4
        val frameCount = remaining / frameBytes
        val base = input.position()

        // Ziel-Matrix je nach Modus: Stereo lässt alles durch, Mono mischt, Automatik hört hin.
        var target = when (mode) {
            MonoMode.STEREO -> PASS_THROUGH
            MonoMode.MONO -> AVERAGE
            // Automatik behält die bisherige Matrix; ein Rest aus dem Mono-Modus fällt auf Stereo zurück.
            MonoMode.AUTOMATIC -> if (matrix == AVERAGE) PASS_THROUGH else matrix
        }

        // Automatik: mittlere Kanalbeträge dieses Puffers auf das belegte Ohr abbilden.
        if (mode == MonoMode.AUTOMATIC && frameCount > 0) {
            var leftEnergy = 0f
            var rightEnergy = 0f
            for (frame in 0 until frameCount) {
                // Sums absolute levels. Dividing by frameCount below gives the mean level per
                // channel.
                leftEnergy += abs(sample(base, frameBytes, input, frame, 0))
                rightEnergy += abs(sample(base, frameBytes, input, frame, 1))
            }
            // A null result means silence, which keeps the target chosen above, so pauses never
            // switch sides.
            occupiedSide(leftEnergy / frameCount, rightEnergy / frameCount)?.let { side ->
                target = when (side) {
                    Side.LEFT -> COPY_LEFT
                    Side.RIGHT -> COPY_RIGHT
                    Side.BOTH -> PASS_THROUGH
                }
            }
        }

        // Reiner Durchlauf: konstant Stereo → bytegetreu kopieren.
        if (target == PASS_THROUGH && matrix == PASS_THROUGH) {
            output.put(input)
            matrix = target
            output.flip()
            return
        }

        // Stückweise-lineare Übergänge: Matrix gleitet von der alten zur neuen Soll-Matrix
        // über den Puffer.
        val from = matrix
        for (frame in 0 until frameCount) {
            // t runs from 1/frameCount up to exactly 1, so the last frame uses the target fully.
            // With 4 frames it takes 0.25, 0.5, 0.75, 1.
            val t = (frame + 1).toFloat() / frameCount
            val left = sample(base, frameBytes, input, frame, 0)
            val right = sample(base, frameBytes, input, frame, 1)
            val ll = from[0] + (target[0] - from[0]) * t
            val lr = from[1] + (target[1] - from[1]) * t
            val rl = from[2] + (target[2] - from[2]) * t
            val rr = from[3] + (target[3] - from[3]) * t
            val outLeft = ll * left + lr * right
            val outRight = rl * left + rr * right
            if (isFloat) {
                output.putFloat(outLeft)
                output.putFloat(outRight)
            } else {
                output.putShort(toShort(outLeft))
                output.putShort(toShort(outRight))
            }
        }
        // sample reads at absolute positions, so consumption must be marked here. Trailing bytes
        // shorter than a frame pass through unchanged.
        input.position(base + frameCount * frameBytes)
        while (input.hasRemaining()) output.put(input.get()) // Rest unverändert durchreichen
        // The next buffer blends starting from this matrix.
        matrix = target
        output.flip()
    }

    override fun onReset() {
        // After a reset, the next stream starts from plain stereo with no blend left over.
        matrix = PASS_THROUGH
    }

    /** Ein Abtastwert (normalisiert ±1) aus dem PCM-Stream für Seite `ch` an `frame`. */
    private fun sample(
        base: Int,
        frameBytes: Int,
        buffer: ByteBuffer,
        frame: Int,
        ch: Int,
    ): Float {
        // The second channel sits half a frame later: 2 bytes for 16-bit, 4 for float.
        val pos = base + frame * frameBytes + ch * (frameBytes / 2)
        // Dividing by 32768 maps -32768..32767 into -1 up to just under 1.
        return if (isFloat) buffer.getFloat(pos) else buffer.getShort(pos) / 32768f
    }

    /** Normalisierten Wert auf 16-Bit-PCM skalieren und begrenzen. */
    private fun toShort(v: Float): Short = (v * 32768f).coerceIn(-32768f, 32767f).toInt().toShort()

    companion object {
        /** Spur auf beiden Ohren: l→L, r→R. */
        private val PASS_THROUGH = listOf(1f, 0f, 0f, 1f)
        // Both outputs take the left input.
        private val COPY_LEFT = listOf(1f, 0f, 1f, 0f)
        private val COPY_RIGHT = listOf(0f, 1f, 0f, 1f)
        /** Beide Kanäle in beide Ohren mischen (echtes Mono). */
        private val AVERAGE = listOf(0.5f, 0.5f, 0.5f, 0.5f)

        /** Mittlerer Pegel, bis zu dem beide Seiten als Stille gelten. */
        const val SILENCE = 0.0003f

        /** Unterhalb dieses Anteils der lauteren Seite gilt ein Ohr als leer. */
        const val EMPTY_SIDE_RATIO = 0.0316f // 10^(−30 dB ÷ 20)

        /**
         * Reine Entscheidung der Automatik für einen Puffer: Welches Ohr trägt die Spur?
         */
        fun occupiedSide(left: Float, right: Float): Side? {
            // Left 0.1 and right 0.002 gives LEFT, because 0.002 < 0.1 × 0.0316 ≈ 0.00316.
            if (left <= SILENCE && right <= SILENCE) return null // Stille lassen wir unverändert
            return when {
                right < left * EMPTY_SIDE_RATIO -> Side.LEFT
                left < right * EMPTY_SIDE_RATIO -> Side.RIGHT
                else -> Side.BOTH
            }
        }
    }
}
