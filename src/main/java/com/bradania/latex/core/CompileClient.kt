package com.bradania.latex.core

import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The client half of the compile service protocol
 * (`POST /v1/projects/<id>/{manifest,files,compile}`, `GET …/output/<name>`, `DELETE`).
 *
 * Edit surfaces hand it a snapshot and display the outcome; the two-step file sync and
 * the skip of a PDF whose sha is already cached live here, once. It is server-agnostic —
 * candidates rotate, HTTP is injected ([Http]).
 */
class CompileClient(private val tokens: TokenSource, private val http: Http = UrlConnectionHttp()) {

    @Volatile
    private var preferred: String? = null

    /**
     * Compiles [snapshot] end to end — sync the files the compile server lacks, compile,
     * and fetch the deliverables not already held: the PDF is skipped when its sha equals
     * [cachedPdfSha256].
     *
     * @throws [CompileClientError.Refused] for service refusals (401 triggers one token
     * refresh inside), [CompileClientError.NoServerReachable] when no candidate answers
     * at all.
     */
    suspend fun compile(
        projectId: String,
        snapshot: ProjectSnapshot,
        main: String?,
        compiler: String? = null,
        keep: Boolean = true,
        cachedPdfSha256: String? = null,
    ): CompileOutcome {
        val t = tokens.token(refresh = false)
        return try {
            withServers(t) { server -> run(server, t.token, projectId, snapshot, main, compiler, keep, cachedPdfSha256) }
        } catch (e: CompileClientError.Refused) {
            // Only a 401 earns one retry with a refreshed token; a second 401 propagates to the
            // caller.
            if (e.status != 401) throw e
            val fresh = tokens.token(refresh = true)
            withServers(fresh) { server -> run(server, fresh.token, projectId, snapshot, main, compiler, keep, cachedPdfSha256) }
        }
    }

    /**
     * The document closed: delete the project on every candidate server of the token.
     * Best effort: per-candidate failures are ignored, servers that answered 401 are
     * retried once with a refreshed token, and it throws
     * [CompileClientError.NoServerReachable] only when *no* candidate answered at all.
     */
    suspend fun deleteProject(projectId: String) {
        var t = tokens.token(refresh = false)
        var candidates = t.servers
        var reached = 0
        for (attempt in 0 until 2) {
            val stale = mutableListOf<String>()
            for (server in candidates) {
                try {
                    request("DELETE", server, "/v1/projects/$projectId", t.token)
                    // Only a 2xx delete counts as reached; a refusal or transport error does not.
                    reached++
                } catch (e: CompileClientError.Refused) {
                    // Only 401s from the first pass are queued, so the loop does at most one
                    // refresh and two passes.
                    if (e.status == 401 && attempt == 0) {
                        stale.add(server)
                    }
                } catch (_: Exception) {
                }
            }
            if (stale.isEmpty()) break
            t = tokens.token(refresh = true)
            // The second pass goes only to the servers that answered 401, using the fresh token.
            candidates = stale
        }
        if (reached == 0) throw CompileClientError.NoServerReachable
    }

    // MARK: request sequence

    private fun ordered(servers: List<String>): List<String> {
        val p = preferred ?: return servers
        // A preferred server missing from this token's list is ignored, and the token's own order
        // is kept.
        if (p !in servers) return servers
        return listOf(p) + servers.filter { it != p }
    }

    /**
     * Runs [body] against candidates, the preferred server first. Rotates on *transport*
     * errors and on 5xx — but not 507; every other refusal is rethrown. Success sticks as
     * the preferred server.
     */
    private suspend fun <T> withServers(t: CompileToken, body: suspend (String) -> T): T {
        for (server in ordered(t.servers)) {
            try {
                val result = body(server)
                // The preferred server is stored only after the whole sequence succeeds, and
                // concurrent calls see it through the volatile field.
                preferred = server
                return result
            } catch (_: IOException) {
                // A transport failure on one candidate moves on to the next.
                continue
            } catch (e: CompileClientError.Refused) {
                // A 5xx moves on to the next candidate, but 507 is rethrown like any other
                // refusal, so no other server is tried for it.
                if (e.status >= 500 && e.status != 507) continue
                throw e
            }
        }
        // This is reached only after every candidate failed on transport or rotated on 5xx.
        throw CompileClientError.NoServerReachable
    }

    private suspend fun run(
        server: String,
        token: String,
        projectId: String,
        snapshot: ProjectSnapshot,
        main: String?,
        compiler: String?,
        keep: Boolean,
        cachedSha: String?,
    ): CompileOutcome {
        val base = "/v1/projects/$projectId"

        // 1. the manifest — the server answers with the paths it has no blob for
        val manifestBody = buildJsonObject {
            put("files", buildJsonObject { for ((path, sha) in snapshot.manifest) put(path, sha) })
        }.toString().toByteArray()
        val manifestResp = request("POST", server, "$base/manifest", token, manifestBody)
        val missing = try {
            // A reply without a "missing" array, or with one that fails to parse, becomes
            // InvalidResponse.
            json.parseToJsonElement(manifestResp.decodeToString()).jsonObject["missing"]!!
                .jsonArray.map { it.jsonPrimitive.content }
        } catch (_: Exception) {
            throw CompileClientError.InvalidResponse
        }

        // 2. ship exactly the missing blobs, as one zip
        var uploaded = 0
        if (missing.isNotEmpty()) {
            val zip = ZipIO.write(
                missing.mapNotNull { path ->
                    snapshot.files[path]?.let { ZipIO.Entry(path, it) }
                },
            )
            // This is the zip's byte size, and it stays 0 when the server reports nothing missing.
            uploaded = zip.size
            request("POST", server, "$base/files", token, zip, contentType = "application/zip")
        }

        // 3. compile
        val compileBody = buildJsonObject {
            put("keep", keep)
            if (main != null) put("main", main)
            if (compiler != null) put("compiler", compiler)
        }.toString().toByteArray()
        val resp = request("POST", server, "$base/compile", token, compileBody)
        val result = try {
            json.decodeFromString(CompileResult.serializer(), resp.decodeToString())
        } catch (_: Exception) {
            throw CompileClientError.InvalidResponse
        }

        // 4. fetch the deliverables we don't already have
        val pdf = result.outputs.pdf
            .takeIf { result.hasPdf && it != null && result.pdfSha256 != cachedSha }
            ?.let { name -> request("GET", server, "$base/output/$name", token) }
        // the synctex file must match the PDF it describes — it is fetched along with a
        // fetched PDF, or when no PDF is cached
        val synctex = result.outputs.synctex
            .takeIf { result.hasPdf && it != null && (pdf != null || cachedSha == null) }
            ?.let { name -> try {
                request("GET", server, "$base/output/$name", token)
            } catch (_: Exception) {
                null // synctex is best effort; a failed fetch leaves it out
            } }
        val log = result.outputs.log
            .takeIf { result.errors.isNotEmpty() && it != null }
            ?.let { name -> try {
                request("GET", server, "$base/output/$name", token).decodeToString()
            } catch (_: Exception) {
                null // the log is best effort; a failed fetch leaves it out
            } }

        return CompileOutcome(result, pdf, synctex, log, uploaded, server)
    }

    // MARK: transport

    private suspend fun request(
        method: String,
        server: String,
        path: String,
        token: String,
        body: ByteArray? = null,
        contentType: String = "application/json",
    ): ByteArray {
        val headers = mapOf("Authorization" to "Bearer $token", "Content-Type" to contentType)
        val resp = http.send(method, server.trimEnd('/') + path, headers, body)
        if (resp.status in 200..299) return resp.body
        val err = jsonObjectOf(resp.body)
        throw CompileClientError.Refused(
            status = resp.status,
            code = err?.string("error") ?: "http_${resp.status}",
            detail = err?.string("message") ?: "",
            upgrade = err?.string("upgrade"),
            retryAfter = resp.header("Retry-After")?.toIntOrNull(),
        )
    }
}
