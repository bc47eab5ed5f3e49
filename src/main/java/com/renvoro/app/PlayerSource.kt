/*
 * Checks media URLs, tells embed types apart, maps a source type to a MIME type and clamps
 * playlist navigation.
 */
package com.renvoro.app

import java.net.URI

/** Play only an absolute HTTPS media source. */
object PlayerSource {
    fun valid(url: String): Boolean = try {
        val parsed = URI(url)
        parsed.scheme == "https" && !parsed.host.isNullOrBlank() && parsed.userInfo == null
    } catch (_: Exception) {
        false
    }

    fun embedded(type: String): Boolean = type == "iframe" || type == "embed"
    fun mime(type: String, url: String): String = when {
        type == "dash" -> "application/dash+xml"
        // With "auto", the URL is treated as HLS only when its path ends in .m3u8. An unparsable
        // URL falls through to mp4.
        type == "auto" && runCatching { URI(url).path.orEmpty().endsWith(".m3u8", ignoreCase = true) }.getOrDefault(false) ->
            "application/x-mpegURL"
        type == "" -> "application/x-mpegURL"
        else -> "video/mp4"
    }

    /**
     * For example, index 2, delta 5 and size 4 give 3, and size 0 always gives 0.
     */
    fun next(index: Int, size: Int, delta: Int): Int = (index + delta).coerceIn(0, (size - 1).coerceAtLeast(0))
}
