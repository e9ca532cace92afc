/*
 * Removing a project through AppModel must delete its folder, drop it from the list, send a DELETE
 * for its server copy and clear its history. A local HttpServer on a free port records each
 * request as "METHOD path" and answers 204, and the model is pointed at it through devOverride.
 * The test polls the history for up to 10 seconds because its clearing may finish after remove
 * returns.
 */
package com.bradania.latex.ui

import com.bradania.latex.core.HistoryStore
import com.bradania.latex.core.ProjectConfig
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun removeForgetsTheFolderTheHistoryAndTheServerCopy() {
        // The handler runs on the server's own thread, so requests go through a blocking queue
        // that the test can wait on.
        val requests = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
            createContext("/") { exchange ->
                requests.add("${exchange.requestMethod} ${exchange.requestURI.path}")
                // A length of -1 sends the 204 with no response body.
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        try {
            val model = AppModel(
                TestPlatform(tmp.root),
                devOverride = "http://localhost:${server.address.port}" to "token",
                checkUpdates = false,
            )
            val project = model.library.create("Paper", mapOf("main.tex" to "x".toByteArray()), "main.tex")
            val config = ProjectConfig.read(project.dir)!!
            val local = config.localID!!
            model.history.record(local, "main.tex", "x".toByteArray(), HistoryStore.Reason.SAVE)
            // Reload is needed for the new project to appear in model.projects.
            model.reload()
            assertTrue(project in model.projects)

            model.remove(project)

            assertFalse(project.dir.exists())
            assertFalse(project in model.projects)
            // poll waits up to 10 seconds and gives null if nothing came, which fails the
            // comparison.
            assertEquals("DELETE /v1/projects/${config.serverID}", requests.poll(10, TimeUnit.SECONDS))
            val until = System.currentTimeMillis() + 10_000
            while (model.history.versions(local, "main.tex").isNotEmpty() && System.currentTimeMillis() < until) {
                Thread.sleep(20)
            }
            assertTrue(model.history.versions(local, "main.tex").isEmpty())
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
