// Stands in for the user's own computer: the project's own ComputerHost behind a door on 127.0.0.1, its AI fix and maths reading run on the AI provider stand-in as the computer's own local AI.
package stubs

import com.bradania.latex.core.ComputerHost
import com.bradania.latex.core.ComputerOffer
import com.bradania.latex.core.ComputerProtocol
import com.bradania.latex.core.FixHostJob
import com.bradania.latex.core.GrayImage
import com.bradania.latex.core.MathHostJob
import com.bradania.latex.core.OwnKeyClient
import com.bradania.latex.core.OwnKeyEndpoint
import com.bradania.latex.core.OwnKeyMathTransport
import com.bradania.latex.core.OwnKeyProvider
import com.bradania.latex.core.PairedDevices
import com.bradania.latex.core.SecretStore
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The computer named [name]: serves the host's capabilities, pairing and sealed calls, and keeps a
 * pairing window open as its owner would, a fresh one (new code, new QR offer) whenever the last
 * one expired or was used.
 */
class OwnComputer(ai: AIProvider, val name: String = "Desk") {
    private val secrets = object : SecretStore {
        private val values = ConcurrentHashMap<String, String>()
        override fun get(name: String) = values[name]
        override fun put(name: String, value: String) { values[name] = value }
        override fun remove(name: String) { values.remove(name) }
    }
    private val devices = PairedDevices(secrets)
    private val engine = OwnKeyEndpoint(OwnKeyProvider.Dialect.OPEN_AI, ai.base, ai.models.first(), ai.key, OwnKeyProvider.CUSTOM.name)
    private val client = OwnKeyClient()
    private val host = ComputerHost(devices, { name }, ::job, { println("Own computer: paired ${it.name}") }, { println("Own computer: $it") })
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val port: Int get() = server.address.port
    val serviceName = ComputerProtocol.serviceName(name)

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readNBytes(ComputerProtocol.MAX_BODY_BYTES.toInt() + 1)
            val reply = if (body.size > ComputerProtocol.MAX_BODY_BYTES) ComputerHost.Reply(413)
                else runBlocking { host.handle(exchange.requestMethod, exchange.requestURI.path, body) }
            exchange.use { it.answer(reply.status, "application/json", reply.body.toString().toByteArray()) }
        }
        server.start()
        Thread({
            while (true) {
                if (devices.activeWindow() == null) window()
                Thread.sleep(1_000)
            }
        }, "pairing window").apply { isDaemon = true }.start()
    }

    /** Opens a pairing window with its digits shown and its offer as a QR code in target/computer-qr.png. */
    private fun window() {
        devices.openWindow()
        val window = devices.showDigits() ?: return
        val offer = ComputerOffer(window.offerKey, serviceName, port, listOf("127.0.0.1")).encode()
        val matrix = QRCodeWriter().encode(offer, BarcodeFormat.QR_CODE, 480, 480)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_BYTE_GRAY)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        ImageIO.write(image, "png", File("target/computer-qr.png"))
        val until = LocalTime.now().plusSeconds(PairedDevices.WINDOW_MS / 1000).truncatedTo(ChronoUnit.SECONDS)
        println("Own computer \"$name\": pairing code ${window.code} until $until; its QR offer in target/computer-qr.png: $offer")
    }

    /** The jobs as the computer's host model runs them, on the AI provider stand-in as its local AI. */
    private suspend fun job(service: String, version: Int, body: ByteArray): ByteArray? = when {
        version != 1 -> null
        service == FixHostJob.SERVICE -> FixHostJob.encode(
            withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) { FixHostJob.handle(FixHostJob.decodeRequest(body), engine, client::complete) }
                ?: FixHostJob.Response(error = "failed"),
        )
        service == MathHostJob.CAPABILITY -> MathHostJob.encode(
            withTimeoutOrNull(ComputerProtocol.HOST_WAIT_MS) {
                MathHostJob.handle(MathHostJob.decodeRequest(body), null, OwnKeyMathTransport(client, engine), ::gray)
            } ?: MathHostJob.Response(error = "failed"),
        )
        else -> null
    }

    private fun gray(png: ByteArray): GrayImage {
        val read = ImageIO.read(png.inputStream()) ?: error("unreadable")
        val gray = BufferedImage(read.width, read.height, BufferedImage.TYPE_BYTE_GRAY)
        gray.graphics.drawImage(read, 0, 0, null)
        return GrayImage(read.width, read.height, ByteArray(read.width * read.height) { gray.raster.getSample(it % read.width, it / read.width, 0).toByte() })
    }

    companion object {
        /** Starts the computer and announces it for service discovery through the launcher's -Dstubs.nsd. */
        fun start(ai: AIProvider, launch: Launch): OwnComputer = OwnComputer(ai).also {
            val service = "${ComputerProtocol.SERVICE_TYPE};${it.serviceName};127.0.0.1;${it.port}"
            val at = launch.options.indexOfFirst { option -> option.startsWith("-Dstubs.nsd=") }
            if (at < 0) launch.options.add("-Dstubs.nsd=$service") else launch.options[at] += ",$service"
            println("Own computer \"${it.name}\": ${ComputerProtocol.baseUrl("127.0.0.1", it.port)}, announced as $service")
        }
    }
}
