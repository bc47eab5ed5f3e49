/*
 * Validates configured site URLs, derives the mobile endpoint from them and decides when an
 * installed build must update; mobileBase runs secureUrl first, so every base it returns is HTTPS.
 */
package com.renvoro.app

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ConfigRules {
    /** Accept only HTTPS hostnames outside loopback, local-only and IP-literal namespaces. */
    fun secureUrl(value: String): Boolean {
        val url = value.toHttpUrlOrNull() ?: return false
        val host = url.host.lowercase()
        return url.isHttps && url.username.isEmpty() && url.password.isEmpty() && host != "localhost" &&
            !host.endsWith(".localhost") && !host.endsWith(".local") && host != "::1" &&
            !host.contains(":") && !Regex("[0-9.]+").matches(host)
    }

    /** Derive the mobile base URL from a secure site URL. */
    fun mobileBase(value: String): String? {
        if (!secureUrl(value)) return null
        val url = value.toHttpUrlOrNull()!!
        if (url.query != null || url.fragment != null) return null
        val base = value.trimEnd('/')
        // A path of /mobile/ gives the trimmed URL plus "/", while a path of /app gives the
        // trimmed URL plus "/mobile/".
        return if (url.encodedPath.trimEnd('/').endsWith("/mobile")) "$base/" else "$base/mobile/"
    }

    /**
     * For example, installed 5, latest 7 and minimum 4 needs an update only when force is true.
     */
    fun needsUpdate(installed: Int, latest: Int, minimum: Int, force: Boolean) =
        installed < minimum || (force && installed < latest)
}
