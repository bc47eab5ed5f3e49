/*
 * Checks the app's pure rules directly, with no screens or network: config URLs and update
 * decisions, theme parsing, push ids, the encrypted session store, site links, player sources and
 * card grids. Each test calls the helpers and reads their results or SharedPreferences, so a
 * failure points to one rule. AppTheme and Push keep shared state between calls, so their tests
 * apply values in sequence and end by clearing them.
 */
package com.renvoro.app

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Rules that the jobs rest on, with no server. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun configRulesAndRelease() {
        assertTrue(ConfigRules.secureUrl("https://streaming.example/api"))
        // Plain http, loopback addresses, localhost, .local names, credentials in the URL and IPv6
        // loopback are all refused.
        for (url in listOf("http://streaming.example", "https://127.0.0.1", "https://localhost", "https://tv.local", "https://u:p@streaming.example", "https://[::1]"))
            assertFalse(url, ConfigRules.secureUrl(url))
        // mobileBase makes the path end in mobile/, adding the segment or only the slash; a query
        // string gives null.
        assertEquals("https://s.example/api/mobile/", ConfigRules.mobileBase("https://s.example/api/"))
        assertEquals("https://s.example/api/mobile/", ConfigRules.mobileBase("https://s.example/api/mobile"))
        assertNull(ConfigRules.mobileBase("https://s.example/api?x=1"))
        // With the codes 3, 3, 4 an update is needed even without the flag; with 3, 4, 1 it is
        // needed only when the flag is true.
        assertTrue(ConfigRules.needsUpdate(3, 3, 4, false) && ConfigRules.needsUpdate(3, 4, 1, true) && !ConfigRules.needsUpdate(3, 4, 1, false))
        // A release with code 4 counts as available and, with its flag false, as not required;
        // code 3 is not available.
        assertTrue(AppRelease(4, 1, false, "https://s.example/a.apk").available && !AppRelease(4, 1, false, "https://s.example/a.apk").required)
        assertFalse(AppRelease(9, 9, true, "").required || AppRelease(3, 1, false, "https://s.example/a.apk").available)
    }

    @Test fun themeColoursStylesAndSignature() {
        // Bad Key is rejected and the style name becomes the key; header and dub are taken, while
        // primary, given with eight hex digits, yields no colour.
        AppTheme.apply(JSONObject("""{"style":"classico","key":"Bad Key","colors":{"header":"#112233","dub":"#010203","primary":"#12345678","other":"#FFFFFF","background":"#445566"}}"""))
        assertEquals(Color.parseColor("#112233"), AppTheme.color(R.color.colorHeader))
        assertNull(AppTheme.color(R.color.colorPrimary))
        assertTrue(AppTheme.classic && AppTheme.key == "classico" && AppTheme.signature.startsWith("classico:"))
        // Dual audio takes the dub colour, while Dub gets the fixed #DD3333.
        assertEquals(Color.parseColor("#010203"), AppTheme.audioColor("dual"))
        assertEquals(Color.parseColor("#DD3333"), AppTheme.audioColor("Dub"))
        // Alpha 128 is 0x80, placed ahead of the theme background 445566.
        assertEquals(0x80445566.toInt(), AppTheme.background(128, Color.BLACK))
        AppTheme.apply(JSONObject("""{"style":"neon","key":"meu-tema"}"""))
        // An unknown style falls back to ANIMEFIRE, a valid key is kept, and the previous theme's
        // colours are cleared.
        assertTrue(AppTheme.style == AppTheme.ANIMEFIRE && AppTheme.key == "meu-tema" && AppTheme.color(R.color.colorHeader) == null)
        // Null resets the shared theme, leaving no signature for later tests.
        AppTheme.apply(null)
        assertEquals("", AppTheme.signature)
    }

    @Test fun pushIdsAndMember() {
        // Ids must be UUID-shaped; upper-case hex letters are accepted.
        assertTrue(Push.validAppId("0A1B2C3D-0a1b-0a1b-0a1b-0a1b2c3d4e5f") && !Push.validAppId("0a1b2c3d") && !Push.validAppId(null))
        val prefs = app.getSharedPreferences("animes-push", 0)
        Push.configure(app, "0a1b2c3d-0a1b-0a1b-0a1b-0a1b2c3d4e5f")
        // Null keeps the stored id, but an invalid id removes it.
        Push.configure(app, null)
        assertEquals("0a1b2c3d-0a1b-0a1b-0a1b-0a1b2c3d4e5f", prefs.getString("app_id", null))
        Push.configure(app, "nope")
        assertNull(prefs.getString("app_id", null))
        // Member ids must be lower-case hex, so the upper-case one is not stored.
        Push.login(app, "ABCDEF0123456789")
        assertNull(prefs.getString("member", null))
        Push.login(app, "abcdef0123456789")
        assertEquals("abcdef0123456789", prefs.getString("member", null))
        Push.logout(app)
        assertNull(prefs.getString("member", null))
    }

    @Test fun sessionRoundTripAndTamperedValue() {
        // Supplies the Android keystore under Robolectric so SecureSession can get its key.
        com.renvoro.stubs.AndroidKeyStoreStub.install()
        val session = SecureSession(app)
        session.put("token", "segredo")
        assertEquals("segredo", session.get("token"))
        val prefs = app.getSharedPreferences("animes-session", 0)
        // The stored value is iv:data; reversing the data keeps that shape but breaks decryption,
        // so reading gives null and the entry is deleted.
        val (iv, data) = prefs.getString("token", null)!!.split(":")
        prefs.edit().putString("token", "$iv:${data.reversed()}").commit()
        assertNull(session.get("token"))
        assertFalse(prefs.contains("token"))
    }

    @Test fun linksAndPlayerSources() {
        assertEquals("anime", SiteLinks.kind("https://s.example/anime/cafe-dos-sonhos"))
        assertEquals("episode", SiteLinks.kind("https://s.example/video/ep-2/"))
        // Slugs must be lower case with dashes, and the link must use https.
        assertNull(SiteLinks.kind("https://s.example/anime/Cafe_Sonhos"))
        assertNull(SiteLinks.kind("http://s.example/anime/cafe"))
        assertTrue(PlayerSource.valid("https://v.example/a.mp4") && !PlayerSource.valid("https://u@v.example/a.mp4") && !PlayerSource.valid("file:///a.mp4"))
        assertTrue(PlayerSource.embedded("embed") && !PlayerSource.embedded("mp4"))
        assertEquals("application/x-mpegURL", PlayerSource.mime("auto", "https://v.example/a.M3U8"))
        assertEquals("video/mp4", PlayerSource.mime("auto", "https://v.example/a.mp4"))
        assertEquals("application/dash+xml", PlayerSource.mime("dash", "https://v.example/a"))
        assertEquals(listOf(0, 4, 0), listOf(PlayerSource.next(0, 5, -1), PlayerSource.next(3, 5, 3), PlayerSource.next(0, 0, 1)))
    }

    /**
     * At 720 dp wide, the grid uses 4 anime columns and 3 episode columns.
     */
    @Test @Config(qualifiers = "w720dp-h1000dp") fun gridColumnsPaddingAndBadges() {
        val a = Robolectric.buildActivity(AnimeActivity::class.java).get()
        assertEquals(4 to 3, Cards.animeColumns(a) to Cards.episodeColumns(a))
        val box = LinearLayout(a)
        // Five items in rows of three make two rows; the second row holds two cards and a Space in
        // the third column.
        Cards.grid(a, box, JSONArray((1..5).map { JSONObject().put("id", it) }), 3) { _, _ -> TextView(a) }
        val last = box.getChildAt(1) as LinearLayout
        assertTrue(box.childCount == 2 && last.childCount == 3 && last.getChildAt(2) is Space)
        assertEquals("", (Cards.listBadge(a, "rewatching") as TextView).text.toString())
    }
}
