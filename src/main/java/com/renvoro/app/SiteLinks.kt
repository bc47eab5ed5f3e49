package com.renvoro.app

import java.net.URI

/**
 * Classificação de links para uso interno na WebView principal.
 *
 * Apenas páginas https com `/anime/<slug>`, `/episodio/<slug>` ou `/video/<slug>`
 * são reconhecidas como conteúdo do site.
 */
object SiteLinks {
    private val slug = Regex("[a-z0-9]+(?:-[a-z0-9]+)*")

    fun kind(url: String): String? {
        if (!isSitePage(url)) return null
        val path = try {
            URI(url).path.orEmpty().trim('/')
        } catch (_: Exception) {
            return null
        }
        val parts = path.split('/')
        if (parts.size != 2 || !slug.matches(parts[1])) return null

        return when (parts[0]) {
            "anime" -> "anime"
            "episodio", "video" -> "episode"
            else -> null
        }
    }

    fun isSitePage(url: String): Boolean = try {
        val uri = URI(url)
        uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null
    } catch (_: Exception) {
        false
    }

    /** Acrescenta a temporada ao rótulo quando ela é maior que 1. */
    fun episodeLabel(label: String, season: Int): String =
        if (season > 1) "$label $season" else label

    /** Rótulo de áudio em maiúsculas. */
    fun badge(audioLabel: String): String = audioLabel.uppercase()
}
