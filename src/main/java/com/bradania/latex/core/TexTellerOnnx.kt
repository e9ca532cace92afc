/*
 * Loads an ONNX encoder, a merged decoder and a vocabulary from one folder, and turns a prepared
 * square image into token ids by greedy decoding. read runs the encoder once, then feeds the
 * decoder one token per step. Each step passes the self-attention cache from the step before,
 * while the cross-attention cache from the first step is reused. Decoding stops at END, after 255
 * steps, or when GreedyDecoder.runaway flags the tokens emitted so far.
 */
package com.bradania.latex.core

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.FloatBuffer
import java.nio.LongBuffer

/**
 * ONNX Runtime driver for the TexTeller encoder and merged decoder.
 *
 * The decoder graph emits present tensors for both self- and cross-attention.
 * The first step supplies zero-length cache tensors; subsequent steps copy those
 * caches back into the matching `past_key_values.*` inputs.
 */
class TexTellerOnnx(folder: File) : AutoCloseable {

    private val env: OrtEnvironment = OrtEnvironment.getEnvironment()
    private val options = OrtSession.SessionOptions().apply {
        setIntraOpNumThreads(4)
        setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
    }
    private val encoder = env.createSession(folder.resolve("encoder_model.onnx").path, options)
    private val decoder = env.createSession(folder.resolve("decoder_model_merged.onnx").path, options)
    val vocabulary: FormulaVocabulary = FormulaVocabulary.fromJson(folder.resolve("vocab.json").readText())
    /**
     * One decoder input per layer ends in ".decoder.key", so inputs past_key_values.0 to
     * past_key_values.5 would give 6 layers.
     */
    private val layers = decoder.inputNames.count { it.endsWith(".decoder.key") }

    /**
     * Greedily decodes one prepared image. Synchronized so that only one decode
     * runs on the sessions at a time.
     */
    @Synchronized
    fun read(prepared: FormulaImage.Prepared): GreedyDecoder.Outcome {
        OnnxTensor.createTensor(
            env,
            FloatBuffer.wrap(prepared.pixels),
            longArrayOf(1, 1, FormulaImage.SIDE.toLong(), FormulaImage.SIDE.toLong()),
        ).use { pixels ->
            encoder.run(mapOf("pixel_values" to pixels)).use { encoded ->
                val encoderStates = encoded[0] as OnnxTensor
                var firstStep: OrtSession.Result? = null
                var previousStep: OrtSession.Result? = null
                var pkv = mutableMapOf<String, OnnxTensor>()
                val emitted = mutableListOf<Int>()
                var truncated = false

                // A single zero-length tensor backs every past input on the cold step, so it is
                // closed once, in finally.
                val emptyCache = OnnxTensor.createTensor(env, FloatBuffer.allocate(0), longArrayOf(1, 16, 0, 64))
                // use_cache_branch is false only while firstStep is still null, which is the first
                // step.
                val useCold = OnnxTensor.createTensor(env, booleanArrayOf(false))
                val useWarm = OnnxTensor.createTensor(env, booleanArrayOf(true))
                for (layer in 0 until layers) for (branch in listOf("decoder", "encoder")) for (kv in listOf("key", "value")) {
                    pkv["past_key_values.$layer.$branch.$kv"] = emptyCache
                }
                try {
                    // Token 2 both starts the sequence and ends it.
                    var token = TexTeller.START
                    // Each step adds at most one token, so emitted never holds more than 255.
                    for (i in 0 until 255) {
                        // The one-token tensor lives only for this run. The pkv entries and
                        // encoderStates are not closed here, because other results own them.
                        val result = OnnxTensor.createTensor(env, LongBuffer.wrap(longArrayOf(token.toLong())), longArrayOf(1, 1)).use { tokenTensor ->
                            val inputs = pkv + mapOf(
                                "input_ids" to tokenTensor,
                                "encoder_hidden_states" to encoderStates,
                                "use_cache_branch" to if (firstStep == null) useCold else useWarm,
                            )
                            decoder.run(inputs)
                        }
                        for (layer in 0 until layers) for (kv in listOf("key", "value")) {
                            // Self-attention caches are replaced every step with this result's
                            // present tensors, so this result must stay open until the next run
                            // has read them.
                            pkv["past_key_values.$layer.decoder.$kv"] = result.get("present.$layer.decoder.$kv").get() as OnnxTensor
                            // The first step's encoder cache is reused unchanged by
                            // all later steps, so that result stays open until the end.
                            if (firstStep == null) {
                                pkv["past_key_values.$layer.encoder.$kv"] = result.get("present.$layer.encoder.$kv").get() as OnnxTensor
                            }
                        }
                        val logits = (result.get("logits").get() as OnnxTensor).floatBuffer
                        // The first result stays open to the end for its encoder caches. Each
                        // later result closes the one before it: step 1 keeps r1, and step 2
                        // closes r1 and keeps r2. At most two results are open at once.
                        if (firstStep == null) {
                            firstStep = result
                        } else {
                            previousStep?.close()
                        }
                        if (result != firstStep) previousStep = result
                        // The index in the flat logits buffer is used directly as the token id.
                        token = argmax(logits)
                        // END stops the loop and is not added to emitted.
                        if (token == TexTeller.END) break
                        emitted += token
                        if (GreedyDecoder.runaway(emitted)) {
                            truncated = true
                            break
                        }
                    }
                } finally {
                    // This runs even when a run throws, closing the results still open and the
                    // three shared tensors.
                    previousStep?.close()
                    firstStep?.close()
                    emptyCache.close(); useCold.close(); useWarm.close()
                }
                return GreedyDecoder.Outcome(emitted, truncated)
            }
        }
    }

    /**
     * Ties keep the lower index, and an empty buffer yields 0.
     */
    private fun argmax(values: FloatBuffer): Int {
        var best = 0
        for (i in 0 until values.limit()) if (values[i] > values[best]) best = i
        return best
    }

    override fun close() {
        decoder.close(); encoder.close(); options.close()
    }
}
