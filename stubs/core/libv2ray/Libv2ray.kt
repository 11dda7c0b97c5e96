/*
 * Stand-in for the proxy core (a native engine that no registry serves). It runs the config's
 * socks inbound as a plain SOCKS5 server (CONNECT and UDP ASSOCIATE relayed straight out, no
 * proxying through the outbound), a "dns-in" dokodemo-door UDP inbound forwarded to its address,
 * counts bytes per outbound tag for the stats query, and measures delay by a TCP connect to the
 * proxy outbound's server. It ignores the TUN descriptor.
 */
package libv2ray

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

class CoreController {
    @Volatile var isRunning = false
        private set
    private val closeables = mutableListOf<java.io.Closeable>()
    private val counters = ConcurrentHashMap<String, AtomicLong>()
    private var tag = "proxy"

    @Synchronized fun startLoop(config: String, tunFd: Int) {
        check(!isRunning)
        val root = JsonParser.parseString(config).asJsonObject
        // All traffic is counted under one tag, that of the first outbound that has one, and
        // queryAllStats reports every byte under it, whereas the real core keeps stats for each
        // outbound separately.
        tag = root.getAsJsonArray("outbounds")?.map { it.asJsonObject }?.firstOrNull { it.has("tag") }?.get("tag")?.asString ?: "proxy"
        root.getAsJsonArray("inbounds")?.map { it.asJsonObject }?.forEach { inbound ->
            val listen = InetAddress.getByName(inbound.get("listen")?.asString ?: "127.0.0.1")
            val port = inbound.get("port").asInt
            // Inbounds with any other protocol are skipped without error, where the real core
            // would start them as well.
            when (inbound.get("protocol")?.asString) {
                "socks", "mixed" -> ServerSocket(port, 50, listen).also { server ->
                    closeables += server
                    thread(isDaemon = true, name = "core-socks") { while (!server.isClosed) runCatching { server.accept().also { s -> thread(isDaemon = true) { socks(s) } } } }
                }
                "dokodemo-door" -> DatagramSocket(InetSocketAddress(listen, port)).also { udp ->
                    closeables += udp
                    val settings = inbound.getAsJsonObject("settings") ?: JsonObject()
                    val target = InetSocketAddress(settings.get("address")?.asString ?: "127.0.0.1", settings.get("port")?.asInt ?: 53)
                    thread(isDaemon = true, name = "core-dns") { forward(udp, target) }
                }
            }
        }
        isRunning = true
    }

    @Synchronized fun stopLoop() {
        closeables.forEach { runCatching { it.close() } }
        closeables.clear()
        isRunning = false
    }

    /** Byte counts since the last query, as "tag,uplink,n;tag,downlink,n". */
    fun queryAllStats(): String = listOf("uplink", "downlink").joinToString(";") { "$tag,$it,${counters.getOrPut(it) { AtomicLong() }.getAndSet(0)}" }

    private fun count(direction: String, n: Int) { counters.getOrPut(direction) { AtomicLong() }.addAndGet(n.toLong()) }

    private fun socks(client: Socket): Unit = client.use {
        val input = DataInputStream(client.getInputStream()); val output = client.getOutputStream()
        check(input.readUnsignedByte() == 5)
        input.readFully(ByteArray(input.readUnsignedByte()))
        // Whatever methods the client offers, the reply picks no authentication, so a username and
        // password set on the inbound are never checked, unlike Xray's socks inbound, which can
        // require them.
        output.write(byteArrayOf(5, 0))
        check(input.readUnsignedByte() == 5); val command = input.readUnsignedByte(); input.readUnsignedByte()
        val target = InetSocketAddress(readHost(input), input.readUnsignedShort())
        if (command == 1) {
            val remote = try { Socket().apply { connect(target, 8000) } } catch (e: Exception) { output.write(byteArrayOf(5, 5, 0, 1, 0, 0, 0, 0, 0, 0)); return }
            remote.use {
                output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0)); output.flush()
                val back = thread(isDaemon = true) { runCatching { pipe(remote.getInputStream(), output, "downlink") }; runCatching { client.shutdownOutput() } }
                runCatching { pipe(input, remote.getOutputStream(), "uplink") }; runCatching { remote.shutdownOutput() }
                back.join()
            }
        } else if (command == 3) {
            DatagramSocket(0, client.localAddress).use { udp ->
                val port = udp.localPort
                output.write(byteArrayOf(5, 0, 0, 1) + client.localAddress.address + byteArrayOf((port ushr 8).toByte(), port.toByte()))
                thread(isDaemon = true) { associate(udp) }
                runCatching { while (input.read() >= 0) Unit }
            }
        } else output.write(byteArrayOf(5, 7, 0, 1, 0, 0, 0, 0, 0, 0))
    }

    private fun associate(udp: DatagramSocket) {
        var client: InetSocketAddress? = null
        val buffer = ByteArray(65535)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { udp.receive(packet) }.onFailure { return }
            val from = InetSocketAddress(packet.address, packet.port)
            val data = buffer.copyOf(packet.length)
            if (client == null || from == client) {
                client = from
                val stream = DataInputStream(data.inputStream()); stream.skipBytes(3)
                val target = InetSocketAddress(readHost(stream), stream.readUnsignedShort())
                val payload = stream.readBytes(); count("uplink", payload.size)
                runCatching { udp.send(DatagramPacket(payload, payload.size, target)) }
            } else {
                count("downlink", data.size)
                val address = packet.address.address
                val header = byteArrayOf(0, 0, 0, if (address.size == 16) 4 else 1) + address + byteArrayOf((packet.port ushr 8).toByte(), packet.port.toByte())
                runCatching { udp.send(DatagramPacket(header + data, header.size + data.size, client)) }
            }
        }
    }

    private fun forward(udp: DatagramSocket, target: InetSocketAddress) {
        val buffer = ByteArray(65535)
        while (!udp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { udp.receive(packet) }.onFailure { return }
            val from = packet.socketAddress; val query = buffer.copyOf(packet.length)
            thread(isDaemon = true) {
                runCatching {
                    DatagramSocket().use { out ->
                        out.soTimeout = 3000
                        out.send(DatagramPacket(query, query.size, target)); count("uplink", query.size)
                        val reply = ByteArray(65535); val answer = DatagramPacket(reply, reply.size); out.receive(answer)
                        count("downlink", answer.length)
                        udp.send(DatagramPacket(reply, answer.length, from))
                    }
                }
            }
        }
    }

    private fun pipe(from: InputStream, to: OutputStream, direction: String) {
        val buffer = ByteArray(16384)
        while (true) { val n = from.read(buffer); if (n < 0) break; to.write(buffer, 0, n); to.flush(); count(direction, n) }
    }

    private fun readHost(input: DataInputStream): InetAddress = when (input.readUnsignedByte()) {
        1 -> InetAddress.getByAddress(ByteArray(4).also(input::readFully))
        4 -> InetAddress.getByAddress(ByteArray(16).also(input::readFully))
        else -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also(input::readFully)))
    }
}

object Libv2ray {
    fun newCoreController(): CoreController = CoreController()

    /** Milliseconds to open a TCP connection to the proxy outbound's server, or -1. */
    fun measureOutboundDelay(config: String): Long = try {
        val outbound = JsonParser.parseString(config).asJsonObject.getAsJsonArray("outbounds").map { it.asJsonObject }
            .let { all -> all.firstOrNull { it.get("tag")?.asString == "proxy" } ?: all.first() }
        val settings = outbound.getAsJsonObject("settings")
        val server = (settings.getAsJsonArray("vnext") ?: settings.getAsJsonArray("servers"))?.get(0)?.asJsonObject
        val (host, port) = if (server != null) server.get("address").asString to server.get("port").asInt else
            settings.getAsJsonArray("peers")[0].asJsonObject.get("endpoint").asString.let { it.substringBeforeLast(':').removeSurrounding("[", "]") to it.substringAfterLast(':').toInt() }
        val started = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(host, port), 5000) }
        ((System.nanoTime() - started) / 1_000_000).coerceAtLeast(1)
    } catch (_: Exception) {
        -1L
    }
}
