package com.bradania.latex.core

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * On-device math recognition by [TexTellerOnnx], loaded lazily from [folder].
 */
class DeviceMathRecognizer(private val folder: File) : MathRecognizer, AutoCloseable {

    override val engine: MathEngine = MathEngine.DEVICE

    /** One read at a time. [recognize] queues. */
    private val lock = Mutex()
    private var model: TexTellerOnnx? = null

    /**
     * The read runs off the caller's thread, on the Default dispatcher.
     */
    override suspend fun recognize(input: MathInput): List<String> = withContext(Dispatchers.Default) {
        val plane = try {
            // A blank image is no formula at all.
            FormulaImage.prepare(input.image)
        } catch (_: FormulaImage.Problem.Blank) {
            // A blank image returns before taking the lock, so it never waits behind another read.
            return@withContext emptyList<String>()
        }
        lock.withLock {
            // The model is built on first use inside the lock, so concurrent first reads create
            // only one instance.
            val onnx = model ?: TexTellerOnnx(folder).also { model = it }
            // One candidate. A runaway decode is no reading at all.
            val outcome = onnx.read(plane)
            // This yields at most one candidate, and none when the decode ran away.
            if (outcome.runaway) emptyList() else FormulaText.candidates(listOf(onnx.vocabulary.text(outcome.tokens)), 1)
        }
    }

    /** Let the sessions go; the next read opens them again. Idempotent. */
    override fun close() {
        // Once the model is cleared, the next [recognize] builds a fresh one.
        // Waits for a running read to finish before the sessions are released.
        runBlocking {
            lock.withLock {
                model?.close()
                model = null
            }
        }
    }
}
