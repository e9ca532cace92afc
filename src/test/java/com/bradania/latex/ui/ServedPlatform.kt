package com.bradania.latex.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import com.bradania.latex.core.BradaniaSession
import com.bradania.latex.core.SessionStore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

/**
 * [TestPlatform] with the app's assets as its bundle, the account API at [apiBase] (an in-test
 * server), a session to start with, the URLs opened in the browser and a zip for the picker.
 */
class ServedPlatform(
    override val apiBase: String = "http://localhost:9",
    session: BradaniaSession? = null,
) : Platform by TestPlatform(Files.createTempDirectory("latex-test").toFile()) {
    val opened = mutableListOf<String>()
    var pickedZip: Pair<String, ByteArray>? = null

    override val sessions: SessionStore = object : SessionStore {
        private var kept = session
        override fun load() = kept
        override fun save(session: BradaniaSession?) { kept = session }
    }

    override fun bundled(path: String): ByteArray? =
        runCatching { RuntimeEnvironment.getApplication().assets.open(path).use { it.readBytes() } }.getOrNull()

    override fun openUrl(url: String) { opened += url }

    override fun billing(account: AccountModel, family: FamilyModel): Billing =
        PaddleBilling(account, ::openUrl, CoroutineScope(Dispatchers.IO), family)

    @Composable
    override fun rememberFolderPicker(onPicked: (File) -> Unit): (() -> Unit)? = null

    @Composable
    override fun rememberZipPicker(onPicked: (String, ByteArray) -> Unit): () -> Unit =
        { pickedZip?.let { onPicked(it.first, it.second) } }
}

/** An account API on this machine answering each path with a fixed JSON body; records the paths asked. */
class TestApi(private val answers: Map<String, String>) : AutoCloseable {
    val calls: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            calls += path
            val body = (answers[path] ?: """{"error":"not_found"}""").toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (path in answers) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }
    val base = "http://localhost:${server.address.port}"
    override fun close() = server.stop(0)
}

/** Lets the compose rule start a bare activity, which the app's manifest does not declare. */
fun composeActivityDeclared() = object : ExternalResource() {
    override fun before() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
