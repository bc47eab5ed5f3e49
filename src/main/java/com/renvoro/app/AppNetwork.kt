/*
 * Builds the app's OkHttp client so hostnames resolve through DNS over HTTPS. A small bootstrap
 * client with short timeouts carries the DNS queries, reaching the endpoint through fixed
 * bootstrap addresses instead of system DNS. The main client copies bootstrap's settings and swaps
 * in that resolver. Properties initialize in declaration order, so dns exists before client.
 */
package com.renvoro.app

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object AppNetwork {
    const val DNS_ENDPOINT = "https://cloudflare-dns.com/dns-query"

    private val bootstrap = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    val dns: Dns = DnsOverHttps.Builder()
        .client(bootstrap)
        .url(DNS_ENDPOINT.toHttpUrl())
        // -Drenvoro.dns=ADDRESS puts another bootstrap resolver in place of the fixed ones.
        .bootstrapDnsHosts(System.getProperty("renvoro.dns")?.let { listOf(InetAddress.getByName(it)) } ?: listOf(
            InetAddress.getByAddress(byteArrayOf(1, 1, 1, 1)),
            InetAddress.getByAddress(byteArrayOf(1, 0, 0, 1)),
        ))
        .includeIPv6(true)
        .build()

    /**
     * Keeps the 8-second connect timeout but extends read and call timeouts to 20 and 30 seconds.
     */
    val client: OkHttpClient = bootstrap.newBuilder()
        .dns(dns)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
}
