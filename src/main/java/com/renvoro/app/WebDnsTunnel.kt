/*
 * Runs a loopback-only HTTP CONNECT proxy that resolves each requested host with the injected Dns
 * and relays bytes to the first reachable address. A daemon listener thread accepts clients and
 * passes each to handle on a shared pool, closing them at once when no slot is free. handle reads
 * the request head, checks the target, connects, answers 200 and then copies bytes both ways, one
 * direction on a second pool task. Each accepted client holds one semaphore permit until handle's
 * finally returns it.
 */
package com.renvoro.app

import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadFactory

import okhttp3.Dns

/**
 * Túnel HTTP CONNECT mínimo para o WebView.
 *
 * Ele oferece ao WebView um endpoint local e resolve o nome de destino no
 * resolvedor do OkHttp. Recusa conexões quando todas as vagas estão ocupadas e
 * aceita apenas a porta de destino configurada.
 */
class WebDnsTunnel(
    private val dns: Dns,
    private val publicOnly: Boolean = true,
    private val destinationPort: Int = 443,
) {
    /**
     * Port 0 picks a free ephemeral port, with a backlog of 16, bound only to the loopback
     * address.
     */
    private val server = ServerSocket(0, 16, InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)))
    private val slots = Semaphore(12)
    /**
     * Each tunnel uses two pool threads, handle plus the remote-to-client copy, so 12 slots times
     * 2 matches 24 threads.
     */
    private val workers = Executors.newFixedThreadPool(
        24, ThreadFactory { Thread(it, "web-dns-tunnel").apply { isDaemon = true } },
    )

    val port: Int get() = server.localPort

    init {
        Thread({
            while (!server.isClosed) {
                val client = try {
                    server.accept()
                } catch (_: Exception) {
                    break
                }
                // The permit taken here is released only in handle's finally.
                if (!slots.tryAcquire()) { client.close(); continue }
                workers.execute { handle(client) }
            }
        }, "web-dns-listener").apply { isDaemon = true }.start()
    }

    private fun handle(client: Socket) {
        var upstream: Socket? = null
        var established = false
        try {
            // Bounds the wait for the request head to 15 s per read.
            client.soTimeout = 15_000
            val input = client.getInputStream()
            val head = StringBuilder()
            // Reads byte by byte so nothing past the blank line is consumed, capped at 8 KiB of
            // head.
            while (head.length < 8 * 1024) {
                val byte = input.read()
                if (byte < 0) throw EOFException()
                head.append(byte.toChar())
                if (head.endsWith("\r\n\r\n")) break
            }
            require(head.endsWith("\r\n\r\n"))
            val request = head.lineSequence().first().trim().split(' ')
            require(request.size == 3 && request[0] == "CONNECT")
            // For "CONNECT example.com:443 HTTP/1.1" this parses as host example.com, port 443,
            // empty path; with no port given, port is -1 and the check below fails.
            val target = URI("https://${request[1]}")
            // Aceita apenas host e porta de destino, sem credenciais, caminho,
            // query ou fragmento.
            require(
                target.port == destinationPort &&
                    target.host != null &&
                    target.rawUserInfo == null &&
                    (target.rawPath.isNullOrEmpty() && target.rawQuery == null && target.rawFragment == null),
            )
            val host = target.host

            val addresses = dns.lookup(host)
            for (address in addresses) {
                // With publicOnly set, private and local addresses are skipped, so a name
                // resolving only to them ends in a 502.
                if (publicOnly && !publicAddress(address)) continue
                try {
                    upstream = Socket()
                    upstream.connect(InetSocketAddress(address, destinationPort), 8_000)
                    break
                } catch (_: Exception) {
                    upstream?.close(); upstream = null
                }
            }
            val remote = upstream ?: throw IOException("DNS or destination unavailable")
            client.getOutputStream().write(
                "HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray(Charsets.US_ASCII),
            )
            client.getOutputStream().flush()
            established = true
            // The client side may now idle indefinitely; only the remote read below times out.
            client.soTimeout = 0
            remote.soTimeout = 120_000
            workers.execute {
                try {
                    remote.getInputStream().copyTo(client.getOutputStream())
                } catch (_: Exception) {
                } finally {
                    try { client.close() } catch (_: Exception) {}
                    try { remote.close() } catch (_: Exception) {}
                }
            }
            try {
                // Ends when the client stops sending; closing remote then stops the other copy
                // too.
                input.copyTo(remote.getOutputStream())
            } finally {
                remote.close()
            }
        } catch (_: Exception) {
            // A 502 is sent only before the 200 line, never into an open tunnel.
            if (!established) try {
                client.getOutputStream().write(
                    "HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .toByteArray(Charsets.US_ASCII),
                )
            } catch (_: Exception) {}
        } finally {
            try { upstream?.close() } catch (_: Exception) {}
            try { client.close() } catch (_: Exception) {}
            slots.release()
        }
    }

    @Throws(IOException::class)
    fun close() { server.close(); workers.shutdownNow() }

    companion object {
        /**
         * The last test matches IPv6 unique-local fc00::/7, for example first byte 0xfd masked
         * with 0xfe gives 0xfc.
         */
        fun publicAddress(a: InetAddress) = !(
            a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress ||
                a.isSiteLocalAddress || a.isMulticastAddress ||
                (a.address.size == 16 && (a.address[0].toInt() and 0xfe) == 0xfc)
            )
    }
}
