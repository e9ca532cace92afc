// Stands in for a language model behind an OpenAI-compatible API (GET /v1/models, POST /v1/chat/completions): no model here, each answer is worked out from the request by a plain rule.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * The provider, typed in the app's AI settings as "OpenAI-compatible" with [base], [key] and a
 * model of [models]. The rules: a picture is read by Debian's tesseract; the AI fix's contract
 * (one JSON object) gets a patch that closes the braces left open on the error's line, or the
 * package that defines an undefined command; anything else (the settings' test: "Answer with one
 * word.") gets the prompt's last word.
 */
class AIProvider(val key: String = "sk-stubs-" + randomHex(12)) {
    val models = listOf("stubs-rules")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}/v1"

    init {
        server.createContext("/v1/") { exchange ->
            val reply = try {
                route(exchange)
            } catch (e: Exception) {
                500 to error(e.toString(), "server_error")
            }
            exchange.use { it.answer(reply.first, "application/json", reply.second.toString().toByteArray()) }
        }
        server.start()
    }

    private fun route(exchange: HttpExchange): Pair<Int, JsonObject> {
        if (exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return 401 to error("Incorrect API key provided.", "invalid_api_key")
        }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path.removeSuffix("/")}") {
            "GET /v1/models" -> 200 to buildJsonObject {
                put("object", "list")
                putJsonArray("data") { models.forEach { add(buildJsonObject { put("id", it); put("object", "model") }) } }
            }
            "POST /v1/chat/completions" -> complete(Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
            else -> 404 to error("Unknown request ${exchange.requestMethod} ${exchange.requestURI.path}", "not_found")
        }
    }

    private fun complete(request: JsonObject): Pair<Int, JsonObject> {
        val model = request.text("model")
        if (model !in models) return 404 to error("The model `$model` does not exist.", "model_not_found")
        val messages = (request["messages"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val system = messages.filter { it.text("role") == "system" }.joinToString("\n") { it.text("content").orEmpty() }
        val parts = when (val content = messages.lastOrNull { it.text("role") == "user" }?.get("content")) {
            is JsonArray -> content.filterIsInstance<JsonObject>()
            is JsonPrimitive -> listOf(buildJsonObject { put("type", "text"); put("text", content.content) })
            else -> emptyList()
        }
        val user = parts.mapNotNull { it.text("text") }.joinToString("\n")
        val images = parts.mapNotNull { (it["image_url"] as? JsonObject)?.text("url") }
        val answer = when {
            images.isNotEmpty() -> images.joinToString("\n") { read(it) }
            "one JSON object" in system -> fix(user).toString()
            else -> user.split(Regex("\\s+")).lastOrNull { it.any(Char::isLetterOrDigit) }?.trim { !it.isLetterOrDigit() }.orEmpty()
        }
        return 200 to buildJsonObject {
            put("object", "chat.completion")
            put("model", model)
            putJsonArray("choices") {
                add(buildJsonObject {
                    put("index", 0)
                    putJsonObject("message") { put("role", "assistant"); put("content", answer) }
                    put("finish_reason", "stop")
                })
            }
        }
    }

    /** The text in a picture sent as a data URL, as tesseract reads it. */
    private fun read(url: String): String {
        val png = File.createTempFile("formula", ".png")
        try {
            png.writeBytes(Base64.getDecoder().decode(url.substringAfter("base64,")))
            val ocr = ProcessBuilder("tesseract", png.path, "stdout", "--psm", "7").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            return ocr.inputStream.readBytes().decodeToString().trim().also { ocr.waitFor() }
        } finally {
            png.delete()
        }
    }

    /** The AI fix's answer to the numbered lines and log in [user]. */
    private fun fix(user: String): JsonObject {
        val lines = user.lines()
        val message = lines.firstOrNull { it.startsWith("Error: ") }?.removePrefix("Error: ").orEmpty()
        val file = Regex("^(.+), lines \\d+ to \\d+ \\(").find(lines.firstOrNull { " (each line is its number" in it }.orEmpty())?.groupValues?.get(1)
        val number = Regex("line (\\d+)").find(lines.firstOrNull { it.startsWith("Where: ") }.orEmpty())?.groupValues?.get(1)?.toInt()
        val line = lines.firstOrNull { number != null && it.startsWith("$number\t") }?.substringAfter('\t')
        val open = line?.let { Regex("(?<!\\\\)\\{").findAll(it).count() - Regex("(?<!\\\\)\\}").findAll(it).count() } ?: 0
        // The command TeX stopped at ("l.12 \includegraphics") and the package that defines it.
        val command = lines.firstOrNull { it.startsWith("l.") }?.let { Regex("\\\\([A-Za-z]+)\\s*$").find(it)?.groupValues?.get(1) }
        val needs = PACKAGES[command]?.takeIf { "Undefined control sequence" in message }
        return buildJsonObject {
            put("explanation", when {
                open > 0 -> "Line $number opens $open brace(s) that it never closes; close them at the end of the line."
                needs != null -> "\\$command is defined by the package $needs, which the preamble does not load."
                else -> "TeX reports \"$message\"${number?.let { " on line $it" } ?: ""}; the lines shown give no sure change."
            })
            if (open > 0 && file != null) putJsonObject("patch") {
                put("file", file); put("startLine", number); put("endLine", number); put("replacement", line + "}".repeat(open))
            } else put("patch", JsonNull)
            putJsonArray("packages") { needs?.let { add(JsonPrimitive(it)) } }
        }
    }

    private fun error(message: String, code: String) = buildJsonObject {
        putJsonObject("error") { put("message", message); put("type", "invalid_request_error"); put("code", code) }
    }

    private fun JsonObject.text(name: String): String? = (get(name) as? JsonPrimitive)?.contentOrNull

    companion object {
        private val PACKAGES = mapOf(
            "includegraphics" to "graphicx", "url" to "url", "href" to "hyperref", "mathbb" to "amssymb",
            "text" to "amsmath", "toprule" to "booktabs", "midrule" to "booktabs", "bottomrule" to "booktabs",
        )

        /** Starts the provider and prints what a person types in the app's AI settings. */
        fun start(): AIProvider = AIProvider().also {
            println("AI provider: in the app's AI settings choose \"Own API key\", provider \"OpenAI-compatible\",")
            println("  URL ${it.base}  key ${it.key}  model ${it.models.joinToString()}")
        }
    }
}
