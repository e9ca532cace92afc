/*
 * Runs CompileClient against a JDK HttpServer on a free loopback port that records every call
 * under /v1/projects/p1/. The handler answers 401 to any request whose token is not good. It
 * reports main.tex missing from the manifest and unzips uploads to note their paths. It answers
 * compile with a configurable status and body and serves any other path as "bytes of" its file
 * name. Tests change compileStatus and compileReply between calls to steer the next outcome.
 */
package com.bradania.latex.core

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The client against a small compile server on the loopback address. */
class CompileClientTest {
    /**
     * Port 0 lets the system pick a free port, read back through base.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    private val calls = mutableListOf<String>()
    private var manifest = ""
    private var uploaded = emptyList<String>()
    private var compileStatus = 200
    private var compileReply = """{"status":"success","pdf_sha256":"abc",
        "outputs":{"pdf":"main.pdf","synctex":"main.synctex.gz","log":"main.log"}}"""
    private val snapshot = ProjectSnapshot(mapOf("main.tex" to "\\cite{k}".toByteArray(), "refs.bib" to "@misc{k}".toByteArray()))

    @Before
    fun start() {
        server.createContext("/v1/projects/p1/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/v1/projects/p1/")
            val body = exchange.requestBody.readBytes()
            // The handler may run on server threads while the test reads calls, so appends are
            // guarded.
            synchronized(calls) { calls += "${exchange.requestMethod} $path" }
            val (status, reply) = when {
                // The token is checked before the path, so a stale token gets 401 on whichever
                // call it makes first.
                exchange.requestHeaders.getFirst("Authorization") != "Bearer good" -> 401 to """{"error":"expired"}"""
                // The server already holds refs.bib.
                path == "manifest" -> { manifest = body.decodeToString(); 200 to """{"missing":["main.tex"]}""" }
                path == "files" -> { uploaded = ZipIO.read(body).map { it.path }; 200 to "{}" }
                path == "compile" -> compileStatus to compileReply
                else -> 200 to "bytes of ${path.removePrefix("output/")}"
            }
            val bytes = reply.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Instant.MAX as the expiry keeps the token valid for every call; the servers are the base
     * URLs the client may try.
     */
    private fun token(value: String, vararg servers: String) = CompileToken(value, "free", Instant.MAX, servers.toList())

    @Test
    fun shipsOnlyMissingFilesAndSkipsACachedPdf() = runBlocking {
        val client = CompileClient(TokenSource { token("good", base) })
        val outcome = client.compile("p1", snapshot, "main.tex")
        // The PDF and SyncTeX file are fetched because the success reply names them; the log it
        // also names is not fetched, so outcome.log stays null.
        assertEquals(listOf("POST manifest", "POST files", "POST compile", "GET output/main.pdf", "GET output/main.synctex.gz"), calls)
        assertTrue(manifest.contains(ProjectSnapshot.sha256("@misc{k}".toByteArray())))
        assertEquals(listOf("main.tex"), uploaded)
        assertEquals("bytes of main.pdf", outcome.pdf?.decodeToString())
        assertEquals("bytes of main.synctex.gz", outcome.synctex?.decodeToString())
        assertNull(outcome.log)

        calls.clear()
        // The reply's pdf_sha256 is abc, so passing abc as the cached hash skips both output
        // downloads, leaving only the three POSTs.
        val cached = client.compile("p1", snapshot, "main.tex", cachedPdfSha256 = "abc")
        assertEquals(listOf("POST manifest", "POST files", "POST compile"), calls)
        assertNull(cached.pdf ?: cached.synctex)

        // A failed run brings its log and no PDF.
        compileReply = """{"status":"failure","errors":[{"line":3,"message":"Undefined control sequence"}],"outputs":{"pdf":"main.pdf","log":"main.log"}}"""
        // On status failure the log is fetched and no PDF is returned, even though the outputs
        // still name main.pdf.
        val failed = client.compile("p1", snapshot, "main.tex")
        assertEquals("bytes of main.log", failed.log)
        assertNull(failed.pdf)
    }

    @Test
    fun rotatesPastDeadServersRefreshesOnceAndStopsOnRefusal() = runBlocking {
        val asked = mutableListOf<Boolean>()
        val client = CompileClient(TokenSource { refresh ->
            asked += refresh
            // Unrefreshed tokens are stale and get 401 from base; port 1 on loopback is expected
            // to refuse connections, so the client has to move past it to reach base.
            token(if (refresh) "good" else "stale", "http://127.0.0.1:1", base)
        })
        assertEquals(base, client.compile("p1", snapshot, null).server)
        // One ordinary token request followed by exactly one refresh, made after the 401.
        assertEquals(listOf(false, true), asked)

        compileStatus = 507
        compileReply = """{"error":"storage_full","message":"Project storage is full"}"""
        // A 507 with a JSON error body must surface as Refused, carrying the status, the error
        // code and the message as detail.
        val refused = runCatching { client.compile("p1", snapshot, null) }.exceptionOrNull() as CompileClientError.Refused
        assertEquals(507 to "storage_full", refused.status to refused.code)
        assertEquals("Project storage is full", refused.detail)

        // With only the unreachable server listed, compile fails with NoServerReachable.
        val none = runCatching { CompileClient(TokenSource { token("good", "http://127.0.0.1:1") }).compile("p1", snapshot, null) }
        assertEquals(CompileClientError.NoServerReachable, none.exceptionOrNull())
    }
}
