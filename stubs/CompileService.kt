// Stands in for the compile service (core/CompileClient.kt): per project a work folder on this machine, compiled for real with Debian's TeX.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipInputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The compile service on 127.0.0.1. Each project (the app's serverID) gets a folder under [root]:
 * `src` holds the synced files and TeX's own files between compiles, `out` the last PDF, log and
 * SyncTeX. It accepts the compile tokens of [CompileTokens]: those the account stand-in issues, and
 * [devToken], the one to give the app with its devServer/devToken extras. The time limit of a
 * compile is the token's plan's.
 */
class CompileService(private val root: File = File("target/compile-stand-in").canonicalFile) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    /** The developer token: a free plan, as every account here has. */
    val devToken = CompileTokens.issue("free", 365L * 24 * 3600).token

    /** Per project, the paths of its last manifest: what it sent, not what TeX wrote beside them. */
    private val sources = ConcurrentHashMap<String, Set<String>>()
    private val locks = ConcurrentHashMap<String, Any>()
    /** Per account, the projects it compiles here, up to its plan's count. */
    private val owned = ConcurrentHashMap<String, MutableSet<String>>()

    init {
        root.deleteRecursively()
        root.mkdirs()
        server.createContext("/v1/projects/") { exchange ->
            exchange.use {
                runCatching { answer(it) }.onFailure { e -> reply(it, 500, error("server_error", e.toString())) }
            }
        }
        // A compile takes seconds; other projects' requests don't wait for it.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    private fun answer(x: HttpExchange) {
        val issued = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(CompileTokens::check)
            ?: return reply(x, 401, error("token_invalid", "unknown or expired compile token"))
        val parts = x.requestURI.path.removePrefix("/v1/projects/").split('/', limit = 3)
        val id = parts[0]
        if (!ID.matches(id)) return reply(x, 404, error("not_found", "no such project"))
        val project = File(root, id)
        synchronized(locks.getOrPut(id) { Any() }) {
            when (x.requestMethod + " " + parts.drop(1).firstOrNull().orEmpty()) {
                "POST manifest" -> manifest(x, id, File(project, "src"))
                "POST files" -> files(x, File(project, "src"))
                "POST compile" -> {
                    val mine = issued.account?.let { owned.getOrPut(it) { ConcurrentHashMap.newKeySet() } }
                    if (mine != null && id !in mine && mine.size >= PROJECTS.getValue(issued.plan)) {
                        return reply(x, 403, error("project_limit", "the ${issued.plan} plan compiles ${mine.size} at once", UPGRADES[issued.plan]))
                    }
                    mine?.add(id)
                    compile(x, id, project, issued.plan)
                }
                "GET output" -> {
                    val file = parts.getOrNull(2)?.takeIf { it in OUTPUTS }?.let { File(project, "out/$it") }
                    if (file == null || !file.isFile) reply(x, 404, error("not_found", "no such output"))
                    else reply(x, 200, file.readBytes(), "application/octet-stream")
                }
                "DELETE " -> {
                    project.deleteRecursively()
                    sources.remove(id)
                    issued.account?.let { owned[it]?.remove(id) }
                    reply(x, 200, JsonObject(emptyMap()))
                }
                else -> reply(x, 404, error("not_found", "no such call"))
            }
        }
    }

    /** The paths whose copy here is absent or differs; files the project no longer lists go. */
    private fun manifest(x: HttpExchange, id: String, src: File) {
        val files = (Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()) as JsonObject)["files"] as JsonObject
        val listed = files.mapValues { it.value.jsonPrimitive.content }
        if (listed.keys.any { inside(src, it) == null }) return reply(x, 400, error("invalid_request", "bad path"))
        sources[id].orEmpty().minus(listed.keys).forEach { File(src, it).delete() }
        sources[id] = listed.keys
        val missing = listed.filter { (path, sha) -> File(src, path).let { !it.isFile || sha256(it.readBytes()) != sha } }.keys
        reply(x, 200, buildJsonObject { putJsonArray("missing") { missing.forEach { add(it) } } })
    }

    private fun files(x: HttpExchange, src: File) {
        ZipInputStream(ByteArrayInputStream(x.requestBody.readBytes())).use { zip ->
            generateSequence { zip.nextEntry }.filter { !it.isDirectory }.forEach { entry ->
                val file = inside(src, entry.name) ?: return reply(x, 400, error("invalid_request", "bad path ${entry.name}"))
                file.parentFile.mkdirs()
                file.writeBytes(zip.readBytes())
            }
        }
        reply(x, 200, JsonObject(emptyMap()))
    }

    private fun compile(x: HttpExchange, id: String, project: File, plan: String) {
        val body = Json.parseToJsonElement(x.requestBody.readBytes().decodeToString()) as JsonObject
        val src = File(project, "src")
        val out = File(project, "out")
        val engine = (body["compiler"] as? JsonPrimitive)?.content ?: "pdflatex"
        if (engine !in ENGINES) return reply(x, 400, error("invalid_request", "unknown compiler $engine"))
        val main = (body["main"] as? JsonPrimitive)?.content ?: mainOf(id, src)
        if (main == null || inside(src, main)?.isFile != true) return reply(x, 400, error("invalid_request", "no main file"))
        val stem = main.substringAfterLast('/').removeSuffix(".tex")
        val limit = LIMITS[plan] ?: LIMITS.getValue("free")
        val started = System.currentTimeMillis()
        val deadline = started + limit * 1000L
        out.deleteRecursively()
        out.mkdirs()
        listOf(".pdf", ".dvi", ".synctex.gz").forEach { File(src, stem + it).delete() }

        // The engine with SyncTeX, never stopping for input, errors as file:line; then BibTeX or
        // biber when the document asks for them, and the engine again while LaTeX asks for a rerun.
        var absent: String? = null
        fun step(vararg command: String) = run(src, deadline, *command).also { if (it == null) absent = command[0] }
        fun tex() = step(engine, "-synctex=1", "-interaction=nonstopmode", "-file-line-error", main)
        var finished = tex()
        if (finished == true) {
            val bib = when {
                File(src, "$stem.bcf").isFile -> listOf("biber", stem)
                File(src, "$stem.aux").let { it.isFile && it.readText().contains("\\bibdata") } ->
                    listOf(mapOf("uplatex" to "upbibtex", "platex" to "pbibtex")[engine] ?: "bibtex", stem)
                else -> null
            }
            if (bib != null) finished = step(*bib.toTypedArray())?.let { tex() }
            var runs = 1
            while (finished == true && runs++ < 4 && RERUN.containsMatchIn(File(src, "$stem.log").readText())) finished = tex()
            if (finished == true && engine in DVI_ENGINES && File(src, "$stem.dvi").isFile) finished = step("dvipdfmx", stem)
        }
        val runMs = System.currentTimeMillis() - started
        val log = File(src, "$stem.log").takeIf { it.isFile }?.readText().orEmpty()
        if (log.isNotEmpty()) File(out, "output.log").writeText(log)
        val pdf = File(src, "$stem.pdf").takeIf { finished == true && it.isFile }?.copyTo(File(out, "output.pdf"))
        File(src, "$stem.synctex.gz").takeIf { pdf != null && it.isFile }?.let { File(out, "output.synctex.gz").writeBytes(synctex(it, src)) }
        val errors = when (finished) {
            null -> listOf(Issue(null, null, "$absent could not run: it is not installed on this compile server"))
            else -> errors(log, src)
        }
        val status = when {
            finished == false -> "timeout"
            pdf == null -> "failure"
            errors.isEmpty() -> "success"
            else -> "partial"
        }
        if (body["keep"]?.jsonPrimitive?.booleanOrNull == false) {
            src.deleteRecursively()
            sources.remove(id)
        }
        reply(x, 200, buildJsonObject {
            put("status", status)
            putJsonArray("errors") {
                errors.forEach { e -> addJsonObject { put("file", e.file); put("line", e.line); put("message", e.message) } }
            }
            put("n_errors", errors.size)
            put("n_warnings", log.lines().count { WARNING.containsMatchIn(it) })
            put("missing_chars", log.lines().count { it.startsWith("Missing character") })
            putJsonObject("outputs") {
                if (pdf != null) put("pdf", "output.pdf")
                if (log.isNotEmpty()) put("log", "output.log")
                if (File(out, "output.synctex.gz").isFile) put("synctex", "output.synctex.gz")
            }
            put("pdf_sha256", pdf?.let { sha256(it.readBytes()) })
            if (pdf != null) put("pdf_bytes", pdf.length())
            PAGES.findAll(log).lastOrNull()?.let { put("pages", it.groupValues[1].toInt()) }
            put("run_ms", runMs)
            put("limit_s", limit)
            put("plan", plan)
            if (status == "timeout") UPGRADES[plan]?.let { put("upgrade", it) }
            put("main", main)
        })
    }

    /** Runs a TeX program in [dir]: true when it ended, false when the deadline came first, null when it isn't installed. */
    private fun run(dir: File, deadline: Long, vararg command: String): Boolean? {
        val process = try {
            ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
                .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
                .redirectOutput(File(dir, ".${command[0]}.out"))
                .also { it.environment().putAll(mapOf("max_print_line" to "100000", "error_line" to "254", "half_error_line" to "238")) }
                .start()
        } catch (_: java.io.IOException) {
            return null
        }
        if (process.waitFor(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) return true
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly().waitFor()
        return false
    }

    private class Issue(val file: String?, val line: Int?, val message: String)

    /** The log's errors: `file:line: message` as -file-line-error writes them, and `! message` without a place. */
    private fun errors(log: String, src: File): List<Issue> {
        val lines = log.lines()
        return lines.mapIndexedNotNull { i, text ->
            val placed = PLACED.matchEntire(text)
            val message = placed?.groupValues?.get(3) ?: text.takeIf { it.startsWith("! ") }?.removePrefix("! ") ?: return@mapIndexedNotNull null
            // TeX's context below the message shows the input up to the fault: an undefined command ends it.
            val culprit = lines.getOrNull(i + 1)?.let { Regex("""\\[A-Za-z@]+$""").find(it.trimEnd())?.value }
                ?.takeIf { message.startsWith("Undefined control sequence") }
            val file = placed?.groupValues?.get(1)?.let { path -> projectPath(path, src) }
            Issue(file, placed?.groupValues?.get(2)?.toInt()?.takeIf { file != null }, listOfNotNull(message, culprit).joinToString(" "))
        }
    }

    /** A path as TeX wrote it (`./a.tex`, or absolute in the work folder), as the project's path; null outside it. */
    private fun projectPath(path: String, src: File): String? {
        val relative = if (path.startsWith("/")) path.removePrefix(src.path + "/").takeIf { it != path } else path
        return relative?.split('/')?.filter { it.isNotEmpty() && it != "." }?.joinToString("/")?.ifEmpty { null }
    }

    /** The SyncTeX file with each project Input as `/project/<path>`, the form the app reads. */
    private fun synctex(file: File, src: File): ByteArray {
        val text = GZIPInputStream(file.inputStream()).use { it.readBytes().decodeToString() }
        val rewritten = text.lines().joinToString("\n") { line ->
            val input = INPUT.matchEntire(line) ?: return@joinToString line
            projectPath(input.groupValues[2], src)?.let { input.groupValues[1] + "/project/" + it } ?: line
        }
        return ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(rewritten.toByteArray()) } }.toByteArray()
    }

    /** Without a main named by the app: main.tex, else the first file that starts a document. */
    private fun mainOf(id: String, src: File): String? {
        val tex = sources[id].orEmpty().filter { it.endsWith(".tex") }.sorted()
        return tex.firstOrNull { it == "main.tex" } ?: tex.firstOrNull { File(src, it).readText().contains("\\documentclass") }
    }

    private fun inside(dir: File, path: String): File? =
        File(dir, path).takeIf { !path.startsWith("/") && path.split('/', '\\').none { it == ".." } && path.isNotBlank() }

    private fun sha256(data: ByteArray) = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    private fun error(code: String, message: String, upgrade: String? = null) = buildJsonObject {
        put("error", code); put("message", message); if (upgrade != null) put("upgrade", upgrade)
    }

    private fun reply(x: HttpExchange, status: Int, body: JsonObject) = reply(x, status, body.toString().toByteArray(), "application/json")

    private fun reply(x: HttpExchange, status: Int, body: ByteArray, type: String) = x.answer(status, type, body)

    companion object {
        private val ID = Regex("[A-Za-z0-9_-]{1,100}")
        private val OUTPUTS = setOf("output.pdf", "output.log", "output.synctex.gz")
        private val ENGINES = setOf("pdflatex", "xelatex", "lualatex", "uplatex", "platex", "latex")
        private val DVI_ENGINES = setOf("uplatex", "platex", "latex")
        /** Seconds a compile may take on each plan, and the plan that offers more. */
        private val LIMITS = mapOf("free" to 10, "pro" to 60, "plus" to 240)
        private val UPGRADES = mapOf("free" to "pro", "pro" to "plus")
        /** Projects each plan compiles at once, as the plans page lists them. */
        private val PROJECTS = mapOf("free" to 1, "pro" to 100, "plus" to 300)
        private val RERUN = Regex("""Rerun to get|Please \(?re\)?run|Label\(s\) may have changed""")
        private val WARNING = Regex("""Warning|^(Overfull|Underfull) """)
        private val PLACED = Regex("""^(.+?\.[A-Za-z]+):(\d+): (.*)$""")
        private val PAGES = Regex("""Output written on .*?\((\d+) pages?""")
        private val INPUT = Regex("""^(Input:\d+:)(.*)$""")
    }
}
