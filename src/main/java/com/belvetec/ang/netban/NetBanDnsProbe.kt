/*
 * Builds DNS A and AAAA queries for random, uniquely tagged host names and counts how many
 * matching replies come back. The queries go one of two ways: through a SOCKS5 UDP relay to
 * literal resolver addresses, or straight to a DNS port on loopback. run builds all six queries
 * first, then picks a path. On the SOCKS path it negotiates UDP association over TCP, wraps each
 * query with frame and strips each reply with unframe. Queries go strictly one at a time, each
 * waited on for up to 1.8 seconds before the next is sent.
 */
package com.belvetec.ang.netban

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.CancellationException

object NetBanDnsProbe {
    data class Result(val sent: Int, val responses: Int)

    /**
     * The header holds the 16-bit id big-endian, flags byte 1 (recursion desired) and a count of
     * one question. An empty label, from a leading, trailing or doubled dot, fails the label
     * check. Type is written as a single low byte, which is enough for 1 and 28.
     */
    fun query(name: String, type: Int, id: Int): ByteArray {
        require(type == 1 || type == 28)
        val out = ByteArrayOutputStream()
        /**
         * The id is truncated to two bytes, so id 0x1A2B becomes 0x1A, 0x2B, and any bits above 16
         * are dropped.
         */
        out.write(byteArrayOf((id ushr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        val labels = name.split('.')
        require(labels.all { it.length in 1..63 && it.all { c -> c.isLetterOrDigit() || c == '-' } } && name.length <= 253)
        labels.forEach { label -> out.write(label.length); out.write(label.toByteArray(Charsets.US_ASCII)) }
        /**
         * The zero byte ends the name, then come the two type bytes and class 1.
         */
        out.write(byteArrayOf(0, 0, type.toByte(), 0, 1))
        return out.toByteArray()
    }

    /**
     * testId must be exactly 16 lowercase hex characters. The cancelled callback is polled before
     * each send and throws CancellationException, so a cancelled run returns no partial Result.
     */
    fun run(testId: String, localDnsPort: Int?, socksPort: Int, resolvers: List<String>, cancelled: () -> Boolean): Result {
        require(Regex("[a-f0-9]{16}").matches(testId))
        val random = SecureRandom()
        val jobs = (0 until 6).map { index ->
            val id = random.nextInt(65536)
            // The trailing index digit keeps the six names distinct. Even indexes ask for A (1)
            // and odd ones for AAAA (28), giving three of each.
            val host = java.lang.Long.toHexString(random.nextLong()).replace("-", "") + index.toString() + "." + testId + ".bash.ws"
            Triple(query(host, if (index % 2 == 0) 1 else 28, id), id, index)
        }
        val normal = localDnsPort == null
        // A non-null localDnsPort selects the direct path, so resolvers and socksPort are only
        // checked and parsed on the SOCKS path.
        if (!normal) require(localDnsPort in 1..65535)
        val literalResolvers = if (normal) {
            require(resolvers.isNotEmpty() && socksPort in 1..65535)
            resolvers.map(::literalAddress)
        } else emptyList()
        if (normal) {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("", socksPort), 2500)
                socket.soTimeout = 2500
                val input = DataInputStream(socket.getInputStream())
                val output = socket.getOutputStream()
                // SOCKS5 greeting, then the UDP relay request
                output.write(byteArrayOf(5, 1, 0)); output.flush()
                // The greeting offers only method 0, no authentication, and the proxy must answer
                // version 5 with that method.
                require(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0)
                // UDP ASSOCIATE (command 3) with an IPv4 all-zero address and port 0. The reply
                // must be version 5, status 0 and reserved 0, followed by the bound address and
                // port.
                output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0)); output.flush()
                require(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0 && input.readUnsignedByte() == 0)
                val relay = readAddress(input); val relayPort = input.readUnsignedShort()
                require(relayPort in 1..65535)
                // The relay must be on this machine. An any-local bound address cannot be sent to,
                // so a fixed host lookup replaces it.
                require(relay.isLoopbackAddress || relay.isAnyLocalAddress)
                val udpTarget = if (relay.isAnyLocalAddress) InetAddress.getByName("") else relay
                DatagramSocket().use { udp ->
                    udp.connect(udpTarget, relayPort); udp.soTimeout = 1800
                    var sent = 0; var responses = 0
                    jobs.forEach { (payload, id, index) ->
                        if (cancelled()) throw CancellationException()
                        // Resolvers are used round robin: with two resolvers, queries 0, 2 and 4
                        // go to the first and 1, 3 and 5 to the second.
                        val packet = frame(payload, literalResolvers[index % literalResolvers.size])
                        udp.send(DatagramPacket(packet, packet.size)); sent++
                        // Keep reading until the matching reply arrives or the wait runs out
                        val until = System.nanoTime() + 1_800_000_000L
                        while (System.nanoTime() < until) {
                            try {
                                val buffer = ByteArray(4096); val response = DatagramPacket(buffer, buffer.size)
                                udp.receive(response); val reply = unframe(buffer.copyOf(response.length))
                                // A reply counts only if it has at least 12 bytes, echoes the
                                // query id and has the response bit (0x80 of byte 2) set. Other
                                // packets are skipped until the deadline. A malformed SOCKS header
                                // makes unframe throw out of run.
                                if (reply.size >= 12 && reply[0] == ((id ushr 8) and 255).toByte() && reply[1] == (id and 255).toByte() && (reply[2].toInt() and 0x80) != 0) {
                                    responses++
                                    break
                                }
                            } catch (e: SocketTimeoutException) {
                                break
                            }
                        }
                    }
                    return Result(sent, responses)
                }
            }
        }
        DatagramSocket().use { udp ->
            udp.connect(InetAddress.getLoopbackAddress(), localDnsPort!!); udp.soTimeout = 1800
            var sent = 0; var responses = 0
            jobs.forEach { (payload, id, _) ->
                if (cancelled()) throw CancellationException()
                udp.send(DatagramPacket(payload, payload.size)); sent++
                val until = System.nanoTime() + 1_800_000_000L
                while (System.nanoTime() < until) {
                    try {
                        val buffer = ByteArray(4096); val response = DatagramPacket(buffer, buffer.size)
                        // No SOCKS header wraps these replies, so the bytes are checked as
                        // received.
                        udp.receive(response); val reply = buffer.copyOf(response.length)
                        if (reply.size >= 12 && reply[0] == ((id ushr 8) and 255).toByte() && reply[1] == (id and 255).toByte() && (reply[2].toInt() and 0x80) != 0) {
                            responses++
                            break
                        }
                    } catch (e: SocketTimeoutException) {
                        break
                    }
                }
            }
            return Result(sent, responses)
        }
    }

    fun literalAddress(text: String): InetAddress {
        // Only literal addresses pass: a dotted quad of 1–3 digit groups, or text with a colon
        // built from hex digits, colons and dots, at most 45 characters.
        require(text.length <= 45 && Regex("[0-9a-fA-F:.]+").matches(text) && (text.contains(':') || Regex("[0-9]{1,3}(\\.[0-9]{1,3}){3}").matches(text)))
        return InetAddress.getByName(text)
    }

    // Prepends the SOCKS5 UDP header addressed to the resolver on port 53
    fun frame(bytes: ByteArray, destination: InetAddress): ByteArray {
        // RSV is 0,0 and FRAG is 0. ATYP is 4 for a 16-byte IPv6 address and 1 otherwise, so an
        // IPv4 resolver gives 10 bytes before the query.
        val header = byteArrayOf(0, 0, 0, if (destination.address.size == 16) 4 else 1)
        return header + destination.address + byteArrayOf(0, 53) + bytes
    }

    fun unframe(bytes: ByteArray): ByteArray {
        require(bytes.size >= 4 && bytes[0].toInt() == 0 && bytes[1].toInt() == 0 && bytes[2].toInt() == 0)
        // Offset is the header length. ATYP 1 is 4+4+2 = 10, ATYP 4 is 4+16+2 = 22, and a domain
        // of length n is 4+1+n+2 = 7+n. A nonzero fragment byte is rejected.
        val offset = when (bytes[3].toInt()) {
            1 -> 10; 3 -> { require(bytes.size >= 5); 7 + (bytes[4].toInt() and 255) }; 4 -> 22
            else -> error("Invalid UDP address")
        }
        require(bytes.size >= offset); return bytes.copyOfRange(offset, bytes.size)
    }

    private fun readAddress(stream: DataInputStream): InetAddress = when (stream.readUnsignedByte()) {
        1 -> ByteArray(4).also(stream::readFully).let(InetAddress::getByAddress)
        4 -> ByteArray(16).also(stream::readFully).let(InetAddress::getByAddress)
        3 -> {
            val size = stream.readUnsignedByte(); val name = ByteArray(size).also(stream::readFully).toString(Charsets.US_ASCII)
            // A relay named by domain is accepted only for these three names.
            require(name in setOf("localhost", "127.0.0.1", "::1")); InetAddress.getByName(name)
        }
        else -> error("Invalid relay address")
    }
}
