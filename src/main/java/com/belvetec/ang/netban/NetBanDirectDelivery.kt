package com.belvetec.ang.netban

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object NetBanDirectDelivery {
    val addresses = mapOf(
        "store-api.example" to listOf("", ""),
        "files-cdn.example" to listOf("", ""),
        "help-desk.example" to listOf("", ""),
    )

    fun open(address: String, ip: String): NetBanDeliveryClient.Channel {
        val url = URL(address)
        require(url.protocol == "https" && url.userInfo == null && (url.port == -1 || url.port == 443))
        require(addresses[url.host]?.contains(ip) == true)
        val purchase = url.path.matches(Regex("/api/orders/[a-f0-9-]{36}(?:/config)?")) && url.query in listOf(null, "delivery=1")
        val publicRead = url.path in setOf("/api/free", "/api/control/bootstrap", "/api/control/account") && (url.query == null || (url.path == "/api/control/bootstrap" && url.query.matches(Regex("cache=1&v=[0-9.]{1,80}"))))
        require(purchase || publicRead)
        val relay = Relay(InetSocketAddress(InetAddress.getByName(ip), 443))
        return try {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("", relay.port))
            val channel = url.openConnection(proxy) as HttpURLConnection
            NetBanDeliveryClient.Channel(channel, relay::close)
        } catch (failure: Exception) {
            relay.close()
            throw failure
        }
    }

    // Re-sends the first TLS handshake record split into several small records.
    internal fun hello(input: DataInputStream, out: OutputStream, pause: () -> Unit = {}) {
        val type = input.readUnsignedByte()
        val major = input.readUnsignedByte()
        val minor = input.readUnsignedByte()
        val size = input.readUnsignedShort()
        require(type == 0x16 && major == 3 && minor in 1..3 && size in 4..0x4800)
        val payload = ByteArray(size).also(input::readFully)
        require(payload[0].toInt() == 1)
        var offset = 0
        while (offset < payload.size) {
            val part = minOf(if (offset == 0) 17 else 32, payload.size - offset)
            out.write(ByteArray(5 + part).also {
                it[0] = 0x16
                it[1] = major.toByte()
                it[2] = minor.toByte()
                it[3] = (part ushr 8).toByte()
                it[4] = part.toByte()
                payload.copyInto(it, 5, offset, offset + part)
            })
            out.flush()
            offset += part
            if (offset < payload.size) pause()
        }
    }

    // Single-use local SOCKS5 endpoint that forwards one connection to the target address.
    class Relay(private val target: InetSocketAddress) : Closeable {
        private val listener = ServerSocket(0, 1, InetAddress.getByName("")).apply { soTimeout = 5000 }
        private val closed = AtomicBoolean(false)
        private val sockets = CopyOnWriteArrayList<Socket>()
        private val workers = CopyOnWriteArrayList<Thread>()
        val port: Int get() = listener.localPort

        init {
            workers += thread(isDaemon = true, name = "NetBan-direct-delivery") {
                try {
                    val local = listener.accept().tracked()
                    listener.close()
                    local.soTimeout = 8_000
                    local.tcpNoDelay = true
                    val input = DataInputStream(local.getInputStream())
                    val output = local.getOutputStream()
                    require(input.readUnsignedByte() == 5)
                    val method = input.readUnsignedByte()
                    require(method in 1..16)
                    ByteArray(method).also(input::readFully).also { require(0.toByte() in it) }
                    output.write(byteArrayOf(5, 0))
                    output.flush()
                    require(input.readUnsignedByte() == 5)
                    require(input.readUnsignedByte() == 1)
                    require(input.readUnsignedByte() == 0)
                    val kind = input.readUnsignedByte()
                    val host = when (kind) {
                        1 -> ByteArray(4)
                        3 -> ByteArray(input.readUnsignedByte().also { require(it in 1..253) })
                        4 -> ByteArray(16)
                        else -> error("socks_address")
                    }
                    input.readFully(host)
                    require(input.readUnsignedShort() == target.port)
                    if (closed.get()) return@thread
                    val remote = Socket().tracked().apply { tcpNoDelay = true; soTimeout = 8_000; connect(target, 2500) }
                    output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
                    output.flush()
                    val upstream = remote.getOutputStream()
                    workers += thread(isDaemon = true, name = "NetBan-delivery-reply") {
                        try { remote.getInputStream().copy(output) } catch (_: Exception) {} finally { close() }
                    }
                    hello(input, upstream) { Thread.sleep(1) }
                    input.copy(upstream)
                } catch (_: Exception) {} finally { close() }
            }
        }

        private fun Socket.tracked(): Socket {
            sockets += this
            if (closed.get()) { close(); throw IOException("closed") }
            return this
        }

        private fun InputStream.copy(output: OutputStream) {
            val buffer = ByteArray(8192)
            var total = 0
            while (!closed.get()) {
                val count = read(buffer)
                if (count < 0) return
                total += count
                require(total <= 3 * 1024 * 1024)
                output.write(buffer, 0, count)
                output.flush()
            }
        }

        override fun close() {
            if (!closed.compareAndSet(false, true)) return
            runCatching { listener.close() }
            sockets.forEach { runCatching { it.close() } }
            workers.forEach { if (it != Thread.currentThread()) it.interrupt() }
        }
    }
}
