package com.renvoro.app

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import okhttp3.Dns
import org.junit.Assert.assertEquals
import org.junit.Test

class WebDnsTunnelTest {
    private val loopback = object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getByName("127.0.0.1")) }

    /** Sends [request] through a tunnel and gives the first line of its answer, and the echo when connected. */
    private fun ask(tunnel: WebDnsTunnel, request: String): String = Socket("127.0.0.1", tunnel.port).use { s ->
        s.soTimeout = 5_000
        // The Host header and blank line end the request; on 200 the next read skips the blank
        // line, and the echoed ping proves bytes reach the upstream.
        s.getOutputStream().write("$request\r\nHost: x\r\n\r\n".toByteArray())
        val reader = s.getInputStream().bufferedReader()
        val status = reader.readLine()
        if (!status.contains("200")) return status
        reader.readLine()
        s.getOutputStream().write("ping\n".toByteArray())
        "$status|${reader.readLine()}"
    }

    @Test fun connectsOnlyToTheAllowedPortOfAResolvedPublicHost() {
        val upstream = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
        // Each accepted connection echoes its input on its own daemon thread.
        thread(isDaemon = true) { while (true) upstream.accept().let { c -> thread(isDaemon = true) { c.getInputStream().copyTo(c.getOutputStream()) } } }
        val port = upstream.localPort
        val open = WebDnsTunnel(loopback, publicOnly = false, destinationPort = port)
        assertEquals("HTTP/1.1 200 Connection Established|ping", ask(open, "CONNECT video.example:$port HTTP/1.1"))
        val bad = "HTTP/1.1 502 Bad Gateway"
        assertEquals(bad, ask(open, "CONNECT video.example:${port + 1} HTTP/1.1"))
        // A path after the port and a GET instead of CONNECT are refused too; with the default
        // publicOnly, the loopback address is refused.
        assertEquals(bad, ask(open, "CONNECT video.example:$port/path HTTP/1.1"))
        assertEquals(bad, ask(open, "GET https://video.example:$port/ HTTP/1.1"))
        assertEquals(bad, ask(WebDnsTunnel(loopback, destinationPort = port), "CONNECT video.example:$port HTTP/1.1"))
        open.close()
    }
}
