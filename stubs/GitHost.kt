// Stands in for a git host (an "Other" server): JGit's smart-HTTP upload-pack and receive-pack over https with basic auth.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.dircache.DirCache
import org.eclipse.jgit.dircache.DirCacheEntry
import org.eclipse.jgit.lib.CommitBuilder
import org.eclipse.jgit.lib.Constants
import org.eclipse.jgit.lib.FileMode
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.lib.RefUpdate
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.eclipse.jgit.transport.PacketLineOut
import org.eclipse.jgit.transport.ReceivePack
import org.eclipse.jgit.transport.RefAdvertiser.PacketLineOutRefAdvertiser
import org.eclipse.jgit.transport.UploadPack
import org.eclipse.jgit.treewalk.TreeWalk

/**
 * Bare repositories under [folder]/repos (seeded with me/paper.git), served at https://127.0.0.1:PORT/<owner>/<name>.git
 * with a certificate made at start; any user name with the printed token. `<repo>/edit?file=…&append=…` (or
 * `&replace=…&with=…`) commits a change as a person on the host would.
 */
class GitHost(private val folder: File) {
    private val repos = File(folder, "repos").canonicalFile
    private val token = "ght_" + randomHex(16)

    fun start(launch: Launch) {
        seed()
        val password = "changeit"
        val keys = File(folder, "host.p12")
        val trust = File(folder, "trust.p12")
        keys.delete()
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // A new self-signed key pair is made on each start, valid only for the IP 127.0.0.1. No
        // authority in the JDK's default trust store signs it, as one would for a public git host.
        // So the app's JVM trusts it only through the trust store written below and passed in
        // launch options.
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "githost", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "365", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", password, "-keypass", password).inheritIO().start().waitFor()
        check(made == 0) { "keytool failed" }
        val keyStore = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, password.toCharArray()) } }
        // The launcher trusts the JDK's own authorities and this certificate.
        val trusted = KeyStore.getInstance("PKCS12").apply {
            File(System.getProperty("java.home"), "lib/security/cacerts").inputStream().use { load(it, password.toCharArray()) }
            setCertificateEntry("githost", keyStore.getCertificate("githost"))
        }
        trust.outputStream().use { trusted.store(it, password.toCharArray()) }

        val context = SSLContext.getInstance("TLS")
        context.init(KeyManagerFactory.getInstance("SunX509").apply { init(keyStore, password.toCharArray()) }.keyManagers, null, null)
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                e.printStackTrace()
                if (exchange.responseCode < 0) runCatching { reply(exchange, 500, "${e.message}\n") }
            } finally {
                exchange.close()
            }
        }
        server.start()
        val base = "https://127.0.0.1:${server.address.port}"
        println("Git host: $base/me/paper.git, any user name, token $token")
        println("  a change on the host: curl -k -u me:$token '$base/me/paper.git/edit?file=main.tex&append=A+line'")
        launch.options += "-Djavax.net.ssl.trustStore=${trust.absolutePath}"
        launch.options += "-Djavax.net.ssl.trustStorePassword=$password"
        launch.options += "-Djavax.net.ssl.trustStoreType=PKCS12"
    }

    /** me/paper.git with one small LaTeX project, when it isn't there yet. */
    private fun seed() {
        val paper = File(repos, "me/paper.git")
        if (paper.exists()) return
        Git.init().setBare(true).setInitialBranch("master").setDirectory(paper).call().use { git ->
            commit(git.repository, "main.tex", "Start the paper") {
                "\\documentclass{article}\n\\title{A small paper}\n\\begin{document}\n\\maketitle\n" +
                    "Hello from the git host.\n\\end{document}\n"
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { String(Base64.getDecoder().decode(it.removePrefix("Basic ").trim())) }
        if (auth?.substringAfter(':', "") != token) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"git host\"")
            return reply(exchange, 401, "not authorized\n")
        }
        val path = exchange.requestURI.path
        val query = form(exchange.requestURI.rawQuery)
        val post = exchange.requestMethod == "POST"
        when {
            path.endsWith("/info/refs") && query["service"] in SERVICES ->
                open(path.removeSuffix("/info/refs"))?.use { advertise(exchange, it, query.getValue("service")) }
            post && path.substringAfterLast('/') in SERVICES ->
                open(path.substringBeforeLast('/'))?.use { serve(exchange, it, path.substringAfterLast('/')) }
            // This edit call is not part of git's smart-HTTP protocol. It commits a change on the
            // host's side, as a person using the host would, so the app's next fetch finds a
            // remote commit it lacks.
            path.endsWith("/edit") -> open(path.removeSuffix("/edit"))?.use { repository ->
                val file = query["file"] ?: "main.tex"
                val id = commit(repository, file, "Edit $file on the host") { old ->
                    val text = old.orEmpty()
                    query["append"]?.let { (if (text.isEmpty()) "" else text.removeSuffix("\n") + "\n") + it + "\n" }
                        ?: text.replace(query["replace"].orEmpty(), query["with"].orEmpty())
                }
                println("Git host: ${path.removeSuffix("/edit")} has ${id.name} (${file} changed on the host)")
                reply(exchange, 200, "${id.name}\n")
            }
            else -> null
        } ?: reply(exchange, 404, "not found\n")
    }

    /** The bare repository at a request's path, or null when there is none. */
    private fun open(path: String): Repository? {
        val dir = File(repos, path.trim('/').let { if (it.endsWith(".git")) it else "$it.git" }).canonicalFile
        if (!dir.path.startsWith(repos.path + File.separator) || !File(dir, "HEAD").isFile) return null
        return FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()
    }

    private fun advertise(exchange: HttpExchange, repository: Repository, service: String) {
        exchange.responseHeaders.add("Content-Type", "application/x-$service-advertisement")
        exchange.responseHeaders.add("Cache-Control", "no-cache")
        exchange.sendResponseHeaders(200, 0)
        val out = PacketLineOut(exchange.responseBody)
        out.writeString("# service=$service\n")
        out.end()
        val advertiser = PacketLineOutRefAdvertiser(out)
        if (service == "git-upload-pack") {
            UploadPack(repository).apply { isBiDirectionalPipe = false }.sendAdvertisedRefs(advertiser)
        } else {
            ReceivePack(repository).apply { isBiDirectionalPipe = false }.sendAdvertisedRefs(advertiser)
        }
    }

    private fun serve(exchange: HttpExchange, repository: Repository, service: String) {
        val input: InputStream = exchange.requestBody.let {
            if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
        }
        exchange.responseHeaders.add("Content-Type", "application/x-$service-result")
        exchange.sendResponseHeaders(200, 0)
        if (service == "git-upload-pack") {
            UploadPack(repository).apply { isBiDirectionalPipe = false }.upload(input, exchange.responseBody, null)
        } else {
            ReceivePack(repository).apply { isBiDirectionalPipe = false }.receive(input, exchange.responseBody, null)
            println("Git host: push to ${repository.directory.relativeTo(repos)}, ${repository.resolve(Constants.HEAD)?.name}")
        }
    }

    /** Commits [change] of [path] on the repository's current branch, as a person on the host. */
    private fun commit(repository: Repository, path: String, message: String, change: (String?) -> String): ObjectId {
        val head = repository.resolve("HEAD^{commit}")
        repository.newObjectInserter().use { inserter ->
            val index = DirCache.newInCore()
            val builder = index.builder()
            var old: String? = null
            if (head != null) TreeWalk(repository).use { walk ->
                walk.addTree(RevWalk(repository).use { it.parseCommit(head).tree })
                walk.isRecursive = true
                while (walk.next()) {
                    if (walk.pathString == path) old = String(repository.open(walk.getObjectId(0)).bytes)
                    else builder.add(DirCacheEntry(walk.pathString).apply {
                        fileMode = walk.getFileMode(0)
                        setObjectId(walk.getObjectId(0))
                    })
                }
            }
            builder.add(DirCacheEntry(path).apply {
                fileMode = FileMode.REGULAR_FILE
                setObjectId(inserter.insert(Constants.OBJ_BLOB, change(old).toByteArray()))
            })
            builder.finish()
            val commit = CommitBuilder().apply {
                setTreeId(index.writeTree(inserter))
                head?.let { setParentId(it) }
                author = PersonIdent("Someone on the host", "host@127.0.0.1")
                committer = author
                this.message = "$message\n"
            }
            val id = inserter.insert(commit)
            inserter.flush()
            val update = repository.updateRef(Constants.HEAD)
            update.setNewObjectId(id)
            update.setExpectedOldObjectId(head ?: ObjectId.zeroId())
            update.setRefLogMessage("commit: $message", false)
            val result = update.update()
            check(result == RefUpdate.Result.NEW || result == RefUpdate.Result.FAST_FORWARD) { "HEAD not moved: $result" }
            return id
        }
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String) =
        exchange.answer(status, "text/plain; charset=utf-8", text.toByteArray())

    private companion object {
        val SERVICES = setOf("git-upload-pack", "git-receive-pack")
    }
}
