package com.bradania.latex.core

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * [MathModelStore] keeps one pinned model under [root].
 *
 * The installed model is accepted only when its manifest matches the pin's digest
 * and every listed file has the listed size. Every downloaded file is checked
 * against its own digest.
 */
class MathModelStore(val root: File, val pin: MathModelPin, private val fetch: MathModelFetching) {
    /** The installed model's folder, or null when it has to be downloaded. */
    fun getInstalled(): File? {
        val candidate = root.resolve(pin.id)
        val manifest = runCatching { candidate.resolve("manifest.json").readBytes() }.getOrElse { return null }
        // The digest is checked before decoding, so only the pinned manifest is ever parsed; a
        // missing or unreadable one also gives null.
        if (ProjectSnapshot.sha256(manifest) != pin.manifestSha256) return null
        val decoded = runCatching { MathModelManifest.decode(manifest) }.getOrElse { return null }
        return if (complete(decoded, candidate)) candidate else null
    }

    /** Downloads the model into a staging folder, resuming partial files, and moves it into place. */
    suspend fun install(progress: (Double) -> Unit): Unit = withContext(Dispatchers.IO) {
        if (getInstalled() != null) {
            progress(1.0)
            return@withContext
        }

        val manifestData = fetch.data("${pin.folderUrl}manifest.json", null)
        if (ProjectSnapshot.sha256(manifestData) != pin.manifestSha256) {
            throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.DIGEST_MISMATCH, "manifest.json")
        }
        val manifest = MathModelManifest.decode(manifestData)
        // The pinned digest alone does not tie the manifest to this pin's id and runtime.
        if (manifest.id != pin.id || manifest.runtime != pin.runtime) {
            throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.WRONG_MODEL, manifest.id)
        }
        val staging = root.resolve("${pin.id}.partial")
        // At least 1, so an empty manifest cannot divide by zero.
        val total = maxOf(manifest.totalSize, 1L)
        var completed = 0L

        for (file in manifest.files) {
            val destination = staging.resolve(file.path)
            destination.parentFile.mkdirs()
            download(file, destination) { fileBytes ->
                progress((completed + fileBytes).toDouble() / total)
            }
            // Adds the listed size, since resumed bytes were already reported through received.
            completed += file.size
        }

        // Written into staging before the move, so the installed folder holds the manifest that
        // getInstalled checks.
        staging.resolve("manifest.json").writeBytes(manifestData)
        val destination = root.resolve(pin.id)
        // Clears any stale folder with this id so the rename has a free target.
        destination.deleteRecursively()
        if (!staging.renameTo(destination)) {
            throw IOException("could not move ${staging.name} into place")
        }

        // Everything else under root is left over from other models or downloads.
        root.listFiles()?.forEach { if (it.name != pin.id) it.deleteRecursively() }
        progress(1.0)
    }

    /** Resumes a partial file and rejects a response that contradicts the manifest. */
    @Throws(MathModelManifest.Problem::class, IOException::class, NoSuchAlgorithmException::class)
    private suspend fun download(file: MathModelManifest.File, destination: File, progress: (Long) -> Unit) {
        val source = "${pin.folderUrl}${file.path}"
        // A partial file longer than the manifest says cannot be resumed.
        if (destination.length() > file.size) destination.delete()
        val digest = MessageDigest.getInstance("SHA-256")
        // Mode "rw" creates the file when absent. Reading to the end leaves the pointer there, so
        // the writes below append after the hashed prefix.
        RandomAccessFile(destination, "rw").use { output ->
            // Resume by hashing what is already here rather than trusting it.
            val buffer = ByteArray(1_048_576)
            while (true) {
                val read = output.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
            var received = output.length()
            while (received < file.size) {
                currentCoroutineContext().ensureActive()
                // The end is exclusive. For a 20,000,000-byte file the requests are 0 until
                // 8,388,608, then until 16,777,216, then until 20,000,000.
                val requested = received until minOf(received + CHUNK, file.size)
                val data = fetch.data(source, requested)
                // An empty or oversized response does not fit the requested range.
                if (data.isEmpty() || data.size + received > file.size) {
                    throw IOException("${file.path}: the server sent ${data.size} bytes")
                }
                output.write(data)
                digest.update(data)
                received += data.size
                progress(received)
            }
        }

        // The digest covers the resumed prefix and the new bytes. On a mismatch the file is
        // deleted so a retry starts from zero.
        if (digest.digest().hex() != file.sha256.lowercase()) {
            destination.delete()
            throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.DIGEST_MISMATCH, file.path)
        }
    }

    /** Forgets the model from disk. */
    fun remove() {
        // Deletes root itself, along with partial downloads and other models.
        root.deleteRecursively()
    }

    companion object {
        /** Bytes requested per range request. */
        const val CHUNK = 8_388_608L

        /** Checks a local model folder against its own manifest and returns it. */
        @Throws(MathModelManifest.Problem::class)
        fun development(folder: File, runtime: String): File {
            // Any read failure is reported as UNREADABLE rather than as the underlying
            // IOException.
            val bytes = runCatching { folder.resolve("manifest.json").readBytes() }
                .getOrElse { throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.UNREADABLE) }
            val manifest = MathModelManifest.decode(bytes)
            if (manifest.runtime != runtime) {
                throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.WRONG_MODEL, manifest.id)
            }
            // Only sizes are checked here, not digests.
            if (!complete(manifest, folder)) {
                throw MathModelManifest.Problem(MathModelManifest.Problem.Kind.SIZE_MISMATCH, folder.path)
            }
            return folder
        }

        /**
         * A missing file has length 0, so isFile is what rejects an absent file that the manifest
         * lists with size 0.
         */
        private fun complete(manifest: MathModelManifest, folder: File): Boolean =
            manifest.files.all { folder.resolve(it.path).length() == it.size && folder.resolve(it.path).isFile }
    }
}
