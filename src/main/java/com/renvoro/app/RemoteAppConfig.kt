/*
 * Holds the remote app configuration in volatile singleton fields that start from built-in
 * defaults. initialize restores the last saved JSON at startup. refresh later fetches fresh JSON
 * over HTTPS behind a mutex, at most once per 30 seconds. Both paths pass through apply, which
 * validates the document before replacing the API and site bases, release, theme, banner, move
 * notice and push setup. A fetched config is persisted, and it may name an alternate config URL
 * that is tried first next time.
 */
package com.renvoro.app

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONObject

object RemoteAppConfig {
    private const val PRIMARY_CONFIG = "https://streaming.example/api/mobile/app-config"
    private const val LIVE_API = "https://streaming.example/api/mobile/"
    /** The installed version code, sent with each config request. */
    internal const val VERSION_CODE = 3
    @Volatile var apiBase = LIVE_API
        private set
    @Volatile var siteBase = "https://streaming.example"
        private set
    @Volatile var release = AppRelease()
        private set
    @Volatile var move = AppMove()
        private set
    @Volatile var appName = ""
        private set
    @Volatile var adBanner = AdBannerConfig()
        private set
    @Volatile var googleClientId = ""
        private set

    /**
     * Joins the theme signature, the banner hash and the app name, so the value changes whenever
     * any of the three changes.
     */
    val uiSignature: String
        get() = "${AppTheme.signature}|${adBanner.hashCode()}|$appName"
    /**
     * The time of the last fetch attempt in milliseconds, set after failures too, so failed
     * attempts are also throttled; 0 forces the next refresh to fetch.
     */
    internal var checkedAt = 0L
    val blocked: Boolean get() = move.enabled || release.required
    /**
     * When both conditions hold, the move message wins over the release message.
     */
    val blockedMessage: String get() = if (move.enabled) move.message else release.message
    private val mutex = Mutex()

    fun retry() { checkedAt = 0L }

    /**
     * The endpoint check must run before the cached JSON is read, so a cache saved for another
     * endpoint is never applied.
     */
    fun initialize(context: Context) {
        val cached = context.getSharedPreferences("animes-config", Context.MODE_PRIVATE)
        // A cache written for another config endpoint is dropped, together with the session token.
        if (
            cached.getString("built_for", null) !=
                PRIMARY_CONFIG
        ) {
            // The token is dropped only if some earlier cache existed; a fresh install with no
            // keys keeps it.
            val oldConfig =
                cached.contains("built_for") || cached.contains("json")
            cached.edit()
                .clear()
                .putString(
                    "built_for",
                    PRIMARY_CONFIG,
                )
                .apply()
            if (oldConfig) SecureSession(context).remove("token")
        }
        cached.getString("json", null)?.let {
            // save = false skips token removal and rewriting; a corrupt or rejected cache is
            // ignored and the defaults stay.
            try { apply(context, JSONObject(it), save = false) } catch (_: Exception) {}
        }
    }

    private suspend fun bootstrapConfig(context: Context): AppRelease = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("animes-config", Context.MODE_PRIVATE)
        val saved = prefs.getString("config_url", null)
        // The saved URL comes first when it passes secureUrl; distinct drops it when it equals
        // PRIMARY_CONFIG, so that endpoint is not fetched twice.
        val endpoints = listOfNotNull(saved?.takeIf(ConfigRules::secureUrl), PRIMARY_CONFIG).distinct()
        for (endpoint in endpoints) try {
            val url = endpoint.toHttpUrlOrNull()!!.newBuilder()
                .addQueryParameter("version_code", VERSION_CODE.toString()).build()
            val request = Request.Builder().url(url).header("Accept", "application/json")
                .header("Cache-Control", "no-cache").build()
            AppNetwork.client.newBuilder()
                .callTimeout(12, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(false)
                .build().newCall(request).execute().use { response ->
                if (!response.request.url.isHttps)
                    throw IOException("Configuração sem HTTPS")
                if (!response.isSuccessful)
                    throw IOException("Configuração indisponível")
                val body = response.body?.string() ?: throw IOException("Configuração vazia")
                // Bodies over 65536 characters are rejected, and the next endpoint is tried.
                require(body.length <= 65536)
                val config = JSONObject(body)
                apply(context, config, save = true)
                config.optString("config_url").takeIf(ConfigRules::secureUrl)?.let {
                    prefs.edit().putString("config_url", it).apply()
                }
            }
            checkedAt = System.currentTimeMillis()
            // The first endpoint that yields a valid config ends the loop; any exception moves on
            // to the next endpoint.
            return@withContext release
        } catch (_: Exception) {}
        checkedAt = System.currentTimeMillis()
        // If every endpoint failed, the release already in memory is returned.
        release
    }

    internal fun apply(context: Context, config: JSONObject, save: Boolean) {
        // Every check runs before the first field is assigned, so a rejected config leaves the
        // current state untouched.
        require(config.optInt("schema_version") == 1)
        require(config.optString("package_name") == "com.anitocc.app")
        val candidate = ConfigRules.mobileBase(config.getString("api_base_url"))
            ?: throw IllegalArgumentException("API inválida")
        val latest = config.getInt("latest_version_code")
        val minimum = config.getInt("minimum_version_code")
        // For example, latest 5 with minimum 3 passes, but minimum 6 with latest 5 throws.
        require(latest > 0 && minimum > 0 && minimum <= latest)
        val nextRelease = AppRelease(
            latest,
            minimum,
            config.optBoolean("force_update"),
            config.optString("apk_url").takeIf(ConfigRules::secureUrl).orEmpty(),
            config.optString("update_message").take(1000),
        )
        val currentHost = apiBase.toHttpUrlOrNull()
        val nextHost = candidate.toHttpUrlOrNull()!!
        // Moving to another API host or port invalidates the stored session token.
        if (save && (currentHost?.host != nextHost.host || currentHost?.port != nextHost.port))
            SecureSession(context).remove("token")
        apiBase = candidate
        siteBase = candidate.removeSuffix("/mobile/").removeSuffix("/api").trimEnd('/')
        release = nextRelease
        AppTheme.apply(config.optJSONObject("theme"))
        appName = config.optString("app_name").trim().take(40)
        adBanner = AdBannerConfig.from(config.optJSONObject("ads"))
        googleClientId = config.optJSONObject("auth")?.optString("google_client_id")
            ?.takeIf { it.matches(Regex("[0-9A-Za-z._-]+\\.apps\\.googleusercontent\\.com")) }
            .orEmpty()
        // The notice is active only when enabled is set and its URL passes secureUrl; otherwise
        // the default AppMove is used.
        move = config.optJSONObject("move")?.takeIf { it.optBoolean("enabled") }
            ?.let { item ->
                val url = item.optString("url")
                if (!ConfigRules.secureUrl(url)) return@let AppMove()
                AppMove(
                    true,
                    url,
                    item.optString("title").take(80).ifBlank { "O app mudou de endereço" },
                    item.optString("message").take(600),
                    item.optString("button").take(40).ifBlank { "Baixar o app novo" },
                )
            } ?: AppMove()
        val pushId = config.optJSONObject("push")?.optString("onesignal_app_id")
            ?.takeIf { it != "null" }
        Push.configure(context, pushId ?: "")
        // The JSON is stored only after every field was applied without throwing.
        if (save) context.getSharedPreferences("animes-config", Context.MODE_PRIVATE)
            .edit().putString("json", config.toString()).apply()
    }

    suspend fun refresh(context: Context): AppRelease = mutex.withLock {
        // Calls within 30 seconds of the last attempt return the current release without a network
        // request.
        if (System.currentTimeMillis() - checkedAt < 30_000) return release
        bootstrapConfig(context)
    }
}
