/*
 * Turns PNG bytes into text with a two-stage ONNX Runtime model. fromDirectory checks that three
 * files are present, then loads the tokenizer and opens an encoder session and a decoder session.
 * recognize normalizes the image, runs the encoder once, and passes its hidden states to a greedy
 * decode loop and, when the target is not blank, to a single teacher-forced scoring pass. Both
 * paths use argmaxLogSoftmax to turn one position's logits into log-probabilities. Call close when
 * done to release both sessions.
 */
package app.ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer
import kotlin.math.exp
import kotlin.math.ln

/**
 * TrOCR (VisionEncoderDecoder) run directly on ONNX Runtime. The encoder runs
 * once per image and its output feeds the decoder, which loops greedily until
 * the end token. Log-softmax is computed argmax-first, so a log-prob is only
 * looked up for the tokens that are actually needed.
 *
 * The caller may re-score a separately sourced target string against the same
 * encoder output.
 */
class TrocrEngine private constructor(
    private val environment: OrtEnvironment,
    private val encoderSession: OrtSession,
    private val decoderSession: OrtSession,
    private val tokenizer: UnigramTokenizer,
    val modelDir: String,
) {
    companion object {
        const val ENCODER_MODEL_FILE = "encoder_model_quantized.onnx"
        const val DECODER_MODEL_FILE = "decoder_model_quantized.onnx"
        const val TOKENIZER_FILE = "tokenizer.json"
        /**
         * Images are scaled to this width and height, so the pixel tensor always has shape [1, 3,
         * 384, 384].
         */
        const val IMAGE_SIZE = 384
        const val EOS_TOKEN_ID = 2
        /**
         * Caps the greedy loop at 16 decoder runs, so at most 16 tokens are generated.
         */
        const val MAX_LENGTH = 16

        fun fromDirectory(dir: File): TrocrEngine {
            val required = listOf(ENCODER_MODEL_FILE, DECODER_MODEL_FILE, TOKENIZER_FILE)
            for (filename in required) {
                val file = File(dir, filename)
                // require throws IllegalArgumentException for a missing or zero-length file,
                // before any native session is opened.
                require(file.isFile && file.length() > 0) { "missing model file: $filename" }
            }
            val environment = OrtEnvironment.getEnvironment()
            val options = OrtSession.SessionOptions().apply {
                setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                // Thread count is clamped to 1..4; for example, 8 cores gives 4 threads and 2
                // cores gives 2.
                setIntraOpNumThreads(
                    minOf(4, maxOf(1, Runtime.getRuntime().availableProcessors())),
                )
            }
            // The sessions keep their own copy of the options, so the options are closed on
            // every path.
            try {
                val tokenizer = UnigramTokenizer.Companion().load(File(dir, TOKENIZER_FILE))
                val encoderSession = environment.createSession(
                    File(dir, ENCODER_MODEL_FILE).absolutePath, options,
                )
                // If the decoder session cannot be created, the encoder session already opened is
                // closed before the error is rethrown.
                val decoderSession = try {
                    environment.createSession(File(dir, DECODER_MODEL_FILE).absolutePath, options)
                } catch (error: Throwable) {
                    encoderSession.close()
                    throw error
                }
                return TrocrEngine(environment, encoderSession, decoderSession, tokenizer, dir.absolutePath)
            } finally {
                options.close()
            }
        }
    }

    /**
     * confidence is exp of the mean token log-probability, so it lies in (0, 1].
     */
    data class Candidate(val text: String, val confidence: Double)

    /**
     * bestScore is the raw mean log-probability (-20 when nothing was generated); targetScore is
     * null when the target is blank.
     */
    data class Result(
        val candidates: List<Candidate>,
        val bestScore: Double,
        val targetScore: Double?,
    )

    /**
     * Encode once, decode greedily, and optionally score a target string
     * against the same encoder output.
     */
    fun recognize(png: ByteArray, target: String): Result {
        val pixels = OnnxTensor.createTensor(
            environment,
            preprocessImage(png),
            longArrayOf(1, 3, IMAGE_SIZE.toLong(), IMAGE_SIZE.toLong()),
        )
        pixels.use {
            // The encoder result is closed when this block exits, including through the return, so
            // the encoded tensor is used only inside it.
            encoderSession.run(mapOf("pixel_values" to pixels)).use { encodedResult ->
                val encoded = encodedResult[0] as OnnxTensor
                val (ids, meanLogProb) = decodeGreedy(encoded)
                val text = tokenizer.decode(ids)
                val targetScore = if (target.isBlank()) null else scoreTarget(encoded, target)
                // Blank decoded text gives no candidates, but bestScore is still reported.
                val candidates = if (text.isBlank()) {
                    emptyList()
                } else {
                    listOf(Candidate(text, exp(meanLogProb)))
                }
                return Result(
                    candidates = candidates,
                    bestScore = meanLogProb,
                    targetScore = targetScore,
                )
            }
        }
    }

    /** ARGB_8888 composited over white, scaled to [-1, 1], NCHW layout. */
    private fun preprocessImage(png: ByteArray): FloatBuffer {
        val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
        // decodeByteArray returns null for bytes it cannot decode, which becomes an
        // IllegalArgumentException.
        val decoded = BitmapFactory.decodeByteArray(png, 0, png.size, options)
            ?: throw IllegalArgumentException("PNG decode failed")
        val scaled = if (decoded.width == IMAGE_SIZE && decoded.height == IMAGE_SIZE) {
            decoded
        } else {
            // Scaling ignores aspect ratio and stretches the image to a square, with bilinear
            // filtering.
            Bitmap.createScaledBitmap(decoded, IMAGE_SIZE, IMAGE_SIZE, true)
        }
        val pixels = IntArray(IMAGE_SIZE * IMAGE_SIZE)
        scaled.getPixels(pixels, 0, IMAGE_SIZE, 0, 0, IMAGE_SIZE, IMAGE_SIZE)
        // The scaled bitmap is recycled only when it is a separate object, because an image
        // already 384x384 is reused as is.
        if (scaled !== decoded) scaled.recycle()
        decoded.recycle()

        val planeSize = IMAGE_SIZE * IMAGE_SIZE
        val buffer = FloatBuffer.allocate(3 * planeSize)
        val data = buffer.array()
        for (i in pixels.indices) {
            val pixel = pixels[i]
            // Example: pixel 0x80000000 (half-transparent black) gives alpha 128/255 ≈ 0.502 and
            // background ≈ 127, so red ≈ 127, which maps to about -0.004.
            val alpha = ((pixel ushr 24) and 0xFF) / 255f
            val background = (1f - alpha) * 255f
            val red = ((pixel ushr 16) and 0xFF) * alpha + background
            val green = ((pixel ushr 8) and 0xFF) * alpha + background
            val blue = (pixel and 0xFF) * alpha + background
            // Channels are written as separate planes at offsets 0, planeSize and 2*planeSize; 0
            // maps to -1 and 255 maps to 1.
            data[i] = red / 127.5f - 1f
            data[planeSize + i] = green / 127.5f - 1f
            data[2 * planeSize + i] = blue / 127.5f - 1f
        }
        return buffer
    }

    /** Greedy loop; returns token ids + mean log-probability per generated token. */
    private fun decodeGreedy(encoded: OnnxTensor): Pair<IntArray, Double> {
        // The sequence starts with the start id, which is dropped from the returned ids.
        val generated = mutableListOf(EOS_TOKEN_ID)
        var logProbSum = 0.0
        var steps = 0
        for (step in 0 until MAX_LENGTH) {
            // The decoder has no cache and reruns on the whole prefix, so each step costs more
            // than the one before.
            val decoded = runDecoder(encoded, generated.toIntArray())
            // The logits at the last input position predict the next token.
            val (nextId, logSoftmaxAt) = argmaxLogSoftmax(decoded, generated.size - 1, generated.size)
            // Stopping at the end token leaves its log-probability out of the mean.
            if (nextId == EOS_TOKEN_ID) break
            logProbSum += logSoftmaxAt(nextId)
            steps++
            generated.add(nextId)
        }
        // -20 when no token was produced
        val meanLogProb = if (steps == 0) -20.0 else logProbSum / steps
        return generated.drop(1).toIntArray() to meanLogProb
    }

    /** Returns (argmax id at one step, lazy log-softmax lookup for that step). */
    private fun argmaxLogSoftmax(
        decoded: FloatBuffer,
        position: Int,
        sequenceLength: Int,
    ): Pair<Int, (Int) -> Double> {
        // Logits are laid out flat as [1, sequence, vocab], so the vocabulary size is the buffer
        // limit divided by the sequence length.
        val vocabSize = decoded.limit() / sequenceLength
        val base = position * vocabSize
        var bestId = 0
        var bestLogit = Float.NEGATIVE_INFINITY
        for (token in 0 until vocabSize) {
            val logit = decoded.get(base + token)
            // The strict comparison keeps the lowest id when logits tie.
            if (logit > bestLogit) {
                bestLogit = logit
                bestId = token
            }
        }
        var sumExp = 0.0
        for (token in 0 until vocabSize) {
            // Subtracting the maximum logit keeps exp from overflowing, and the largest term is
            // exactly 1.
            sumExp += exp((decoded.get(base + token) - bestLogit).toDouble())
        }
        val logSumExp = ln(sumExp) + bestLogit
        // Each lookup computes logit minus log-sum-exp on demand, so no vocabulary-sized array is
        // built.
        val logSoftmaxAt = { token: Int -> decoded.get(base + token) - logSumExp }
        return bestId to logSoftmaxAt
    }

    private fun runDecoder(encoded: OnnxTensor, ids: IntArray): FloatBuffer {
        // Ids are widened to Long for the int64 input_ids tensor, and rewind makes the tensor read
        // from index 0.
        val idsBuffer = LongBuffer.allocate(ids.size)
        for (id in ids) idsBuffer.put(id.toLong())
        idsBuffer.rewind()
        val idsTensor = OnnxTensor.createTensor(
            environment,
            idsBuffer,
            longArrayOf(1, ids.size.toLong()),
        )
        idsTensor.use {
            // Only the logits output is requested from the decoder.
            decoderSession.run(
                mapOf("input_ids" to idsTensor, "encoder_hidden_states" to encoded),
                setOf("logits"),
            ).use { result ->
                return (result[0] as OnnxTensor).floatBuffer
            }
        }
    }

    /** Mean log-prob of [target] teacher-forced against the encoder output. */
    private fun scoreTarget(encoded: OnnxTensor, target: String): Double {
        val body = tokenizer.encode(target)
        // An empty encoding gets the same -20 floor used when greedy decoding produces nothing.
        if (body.isEmpty()) return -20.0
        val promptIds = IntArray(body.size)
        promptIds[0] = EOS_TOKEN_ID // the decoder start token shares the end token's id
        // The input is shifted right by one: body [a, b, c] becomes input [2, a, b], so position i
        // is scored against body[i] in a single decoder run.
        System.arraycopy(body, 0, promptIds, 1, body.size - 1)
        val decoded = runDecoder(encoded, promptIds)
        var logProbSum = 0.0
        for (i in body.indices) {
            val (_, logSoftmaxAt) = argmaxLogSoftmax(decoded, i, promptIds.size)
            logProbSum += logSoftmaxAt(body[i])
        }
        // The mean covers body tokens only; no end-token term is added.
        return logProbSum / body.size
    }

    fun close() {
        // Each close is wrapped separately, so a failure on the decoder still lets the encoder
        // close; any errors are discarded.
        runCatching { decoderSession.close() }
        runCatching { encoderSession.close() }
    }
}
