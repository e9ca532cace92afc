// The stand-ins' process, not a party itself: starts every stand-in of stubs/ on 127.0.0.1, prints
// where each listens, and writes target/stubs.env, which stubs/start.sh reads to point the app at them.
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

/** What the start script hands the launcher: environment variables and the launcher JVM's options. */
class Launch {
    val env = linkedMapOf<String, String>()
    val options = mutableListOf<String>()
}

/** The compile tokens that the account stand-in issues and the compile stand-in accepts: each with its plan and expiry. */
object CompileTokens {
    /** [account] is the signed-in account's; null for a development server's token, which no project limit counts. */
    class Issued(val token: String, val plan: String, val expiresAt: Long, val account: String? = null)
    private val issued = ConcurrentHashMap<String, Issued>()

    fun issue(plan: String, seconds: Long, account: String? = null): Issued {
        val token = "ctk_" + randomHex(24)
        return Issued(token, plan, System.currentTimeMillis() / 1000 + seconds, account).also { issued[token] = it }
    }

    /** The token as issued, or null when it is unknown or has expired. */
    fun check(token: String): Issued? = issued[token]?.takeIf { it.expiresAt > System.currentTimeMillis() / 1000 }
}

private val random = SecureRandom()

/** [bytes] random bytes in hex: the stand-ins' tokens, keys and ids. */
fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

/** A URL-encoded form or query string as its fields. */
fun form(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

/** Answers [this] exchange with [body] of [type], or with no body when it is null. */
fun HttpExchange.answer(status: Int, type: String, body: ByteArray?) {
    if (body == null) return sendResponseHeaders(status, -1)
    responseHeaders.set("Content-Type", type)
    sendResponseHeaders(status, body.size.toLong())
    responseBody.write(body)
}

fun main() {
    val launch = Launch()
    // Each stand-in starts here, prints its address and adds the settings that point the app at it.
    GitHost(File("target/githost")).start(launch)
    GitHubService().start(launch)
    val compile = CompileService()
    println("Compile service stand-in on ${compile.base}, developer token ${compile.devToken}")
    // For stubs/start.sh --dev and --demo, which hand them to the app as its devServer/devToken extras.
    launch.env["STUBS_COMPILE_SERVER"] = compile.base
    launch.env["STUBS_COMPILE_DEV_TOKEN"] = compile.devToken
    val account = AccountService(compileServers = listOf(compile.base))
    println("Account service stand-in on ${account.base} (sign-in codes are printed here)")
    launch.env["BRADANIA_LATEX_DEV_API"] = account.base
    val ai = AIProvider.start()
    OwnComputer.start(ai, launch)
    RelayService().start(launch)
    val file = File("target/stubs.env")
    file.parentFile.mkdirs()
    file.writeText(buildString {
        launch.env.forEach { (name, value) -> append("export $name='$value'\n") }
        launch.options.forEach { append("launcher+=('$it')\n") }
        append("stubs_pid=${ProcessHandle.current().pid()}\n")
    })
    println("Stand-ins up; settings for the app in $file")
    Thread.currentThread().join()
}
