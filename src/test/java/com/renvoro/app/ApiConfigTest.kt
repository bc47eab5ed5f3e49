/*
 * Robolectric tests that call Api and RemoteAppConfig directly: token handling, server error
 * messages, config validation and blocking, host-change cleanup and refresh throttling.
 * Stand.start runs before each test and Stand.config(null) after it. fail turns a suspend call
 * into the ApiError it is expected to throw.
 */
package com.renvoro.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules of Api and RemoteAppConfig, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiConfigTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val api by lazy { Api(app) }

    @Before fun stand() = Stand.start()
    @After fun config() = Stand.config(null)

    /**
     * Returns the ApiError thrown by block. If nothing is thrown, error() raises an
     * IllegalStateException that this catch does not take, so the test fails.
     */
    private fun fail(block: suspend () -> Unit): ApiError =
        try { runBlocking { block() }; error("no error") } catch (e: ApiError) { e }

    /**
     * Read fresh on each call, relative to the test working directory, so each test can change its
     * copy freely.
     */
    private fun site() = JSONObject(File("stubs/config.json").readText())

    @Test fun tokenGoesOutExceptOnSignInAndA401DropsIt() {
        val email = Stand.account()
        // A stale token is stored first. Login must still succeed despite it, and the later "me"
        // must return 401 and leave no token behind.
        api.session.put("token", "stale")
        val login = runBlocking { api.call("login", "POST", JSONObject().put("email", email).put("password", "segredo1")) }
        assertTrue(login.has("token"))
        assertEquals(401, fail { api.call("me") }.status)
        assertNull(api.session.get("token"))
    }

    @Test fun errorMessagesOfTheSite() {
        val taken = Stand.account()
        val register = fail { api.call("register", "POST", JSONObject().put("name", "A").put("email", taken).put("password", "segredo1")) }
        assertEquals(422 to "Este e-mail já está em uso.", register.status to register.message)
        assertEquals("Resposta inesperada do servidor.", fail { api.call("../../media/poster1.png") }.message)
        // Six quick posts to one episode; the rate limit must be hit within them, and fail returns
        // the first error.
        val tooMany = fail { repeat(6) { api.call("episodes/101/comments", "POST", JSONObject().put("text", "oi $it")) } }
        assertEquals(429 to "Muitos envios em pouco tempo. Aguarde um minuto e tente novamente.", tooMany.status to tooMany.message)
        val upload = fail { api.upload("profile/avatar", File.createTempFile("not-a-photo", ".jpg").apply { writeText("no") }) }
        assertEquals(422 to "Confira os dados enviados.", upload.status to upload.message)
    }

    @Test fun rejectedConfigLeavesTheStateAndBlockedConfigStopsCalls() {
        val base = RemoteAppConfig.apiBase
        // Four rejected edits: another schema version, another package, a plain-http API base and
        // a minimum version of 5. Each apply must throw and leave apiBase and appName unchanged.
        for (bad in listOf<(JSONObject) -> Unit>({ it.put("schema_version", 2) }, { it.put("package_name", "x") },
            { it.put("api_base_url", "http://streaming.example/api") }, { it.put("minimum_version_code", 5) })) {
            val config = site().apply { put("app_name", "Nunca"); bad(this) }
            assertTrue(runCatching { RemoteAppConfig.apply(app, config, false) }.isFailure)
            assertTrue(RemoteAppConfig.apiBase == base && RemoteAppConfig.appName != "Nunca")
        }
        // Minimum 4 with latest 4 marks the release required and blocks the app, and Api then
        // refuses calls with 426.
        RemoteAppConfig.apply(app, site().put("minimum_version_code", 4).put("latest_version_code", 4), false)
        assertTrue(RemoteAppConfig.release.required && RemoteAppConfig.blocked)
        assertEquals(426, fail { api.call("home") }.status)
        // A move with an http address is ignored. One with https blocks the app with its message
        // and the default title.
        RemoteAppConfig.apply(app, site().put("move", JSONObject("{\"enabled\":true,\"url\":\"http://novo.example\"}")), false)
        assertFalse(RemoteAppConfig.move.enabled || RemoteAppConfig.blocked)
        RemoteAppConfig.apply(app, site().put("move", JSONObject("{\"enabled\":true,\"url\":\"https://novo.example\",\"message\":\"Mudou.\"}")), false)
        assertTrue(RemoteAppConfig.blocked && RemoteAppConfig.blockedMessage == "Mudou." && RemoteAppConfig.move.title == "O app mudou de endereço")
    }

    @Test fun hostChangeCacheAndClientIdRules() {
        api.session.put("token", "t")
        // Reapplying the same base keeps the token. A new api_base_url clears it, resolves to the
        // "/mobile/" path and leaves the Google client id empty.
        RemoteAppConfig.apply(app, site(), true)
        assertEquals("t", api.session.get("token"))
        RemoteAppConfig.apply(app, site().put("api_base_url", "https://outro.example/api").put("auth", JSONObject().put("google_client_id", "x.example.com")), true)
        assertTrue(api.session.get("token") == null && RemoteAppConfig.apiBase == "https://outro.example/api/mobile/" && RemoteAppConfig.googleClientId == "")
        api.session.put("token", "t")
        // A cache built for another config address makes initialize drop both the token and the
        // cached json.
        app.getSharedPreferences("animes-config", 0).edit().putString("built_for", "https://antigo.example/config").commit()
        RemoteAppConfig.initialize(app)
        assertNull(api.session.get("token"))
        assertNull(app.getSharedPreferences("animes-config", 0).getString("json", null))
    }

    @Test fun refreshWaitsThirtySecondsUnlessRetried() {
        runBlocking { RemoteAppConfig.refresh(app) }
        Stand.config { it.put("app_name", "Depois") }
        // The second refresh comes too soon and is skipped, so the name stays the same; retry lets
        // the third one fetch "Depois".
        runBlocking { RemoteAppConfig.refresh(app) }
        assertEquals("RenvoRo", RemoteAppConfig.appName)
        RemoteAppConfig.retry()
        runBlocking { RemoteAppConfig.refresh(app) }
        assertEquals("Depois", RemoteAppConfig.appName)
    }
}
