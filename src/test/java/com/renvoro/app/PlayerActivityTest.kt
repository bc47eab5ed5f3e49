/*
 * Exercises PlayerActivity against the local server: playback across source formats, the embedded
 * player, marking and reporting, casting to a TV, and the link-out actions and session check. Each
 * test opens MainActivity, asks Cards.openEpisode to start the player for an episode id, and then
 * opens that started intent with Stand.next so the player becomes the screen the helpers read. All
 * waiting goes through Stand.until, which idles the main looper in 20 ms steps, so player state
 * and server replies settle before each check.
 */
package com.renvoro.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.cast.framework.CastContext
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Before fun stand() = Stand.start()

    /**
     * Goes through the home so the player gets the intent that the app itself builds, not one made
     * by the test.
     */
    private fun player(id: Int): PlayerActivity {
        val home = Stand.open(MainActivity::class.java)
        Cards.openEpisode(home, id)
        return Stand.next(home) as PlayerActivity
    }

    /**
     * Polls until the player has a current item, then gives the MIME type set on it, which
     * PlayerSource.mime derives from the source's format and URL.
     */
    private fun mime(p: PlayerActivity) = Stand.until { p.player?.currentMediaItem?.localConfiguration?.mimeType }

    @Test fun loadsAndPlaysAnEpisode() {
        val p = player(101)
        Stand.waitText("Lâmina do Vento - Episódio 1")
        assertEquals("video/mp4", mime(p))
        Stand.until { p.player?.isPlaying?.takeIf { it } }
        // After the skip the countdown to the next episode appears; it is cancelled so the player
        // stays on episode 1 for the source switches.
        Stand.click("Pular abertura ›")
        Stand.waitText("Próximo episódio em")
        Stand.click("Cancelar")
        // Each switch must change the loaded item's MIME type, first to DASH and then to HLS.
        Stand.click("DASH · 360p")
        Stand.until { p.player?.takeIf { it.isPlaying && mime(p) == "application/dash+xml" } }
        Stand.click("HLS · 480p")
        Stand.until { mime(p).takeIf { it == "application/x-mpegURL" } }
        Stand.click("Próximo")
        Stand.waitText("Lâmina do Vento - Episódio 2")
        // The Reserva source is expected to fail, which shows the message that points to the other
        // players.
        Stand.click("Reserva")
        Stand.waitText("Este player falhou. Tente outro player acima.")
        // Reopening the home checks that watching put a row under the continue-watching heading.
        Stand.open(MainActivity::class.java)
        Stand.waitText("CONTINUAR ASSISTINDO")
    }

    @Test fun embeddedPlayerLoadsThroughTheTunnelAndCountsTheView() {
        val p = player(105)
        Stand.click("Externo")
        // The empty status text marks the external page as loaded; the site's home must then list
        // episode 105 as the one to continue, showing the view was counted.
        val web = Stand.until { Stand.views().filterIsInstance<WebView>().firstOrNull()?.takeIf { p.status.text.isEmpty() } }
        assertEquals("https://streaming.example/embed/105", shadowOf(web).lastLoadedUrl)
        Stand.until { runBlocking { Api(p).call("home") }.optJSONObject("continue")?.optInt("id")?.takeIf { it == 105 } }
    }

    @Test fun seenAndReportNeedTheAccountAndReachTheSite() {
        player(102)
        // Without an account, Visto only shows a toast; after Stand.account logs in, a fresh
        // player instance must reach the server.
        Stand.click("Visto")
        assertEquals("Entre na sua conta para marcar episódios.", ShadowToast.getTextOfLatestToast())
        Stand.account()
        val p = player(102)
        Stand.click("Visto")
        Stand.until { ShadowToast.getTextOfLatestToast().takeIf { it == "Marcado como visto." } }
        Stand.click("Relatar problema")
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Confirming with no reason chosen must give the reason error; the second try picks the
        // item at position 2 and is accepted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Stand.waitText("Escolha pelo menos um motivo.")
        Stand.click("Relatar problema")
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(dialog.listView, 2, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Stand.until { ShadowToast.getTextOfLatestToast().takeIf { it == "Obrigado! A equipe vai verificar." } }
        assertTrue(p.episodeId == 102)
    }

    @Test fun castSendsTheEpisodeToTheTvUntilTheSessionEnds() {
        val p = player(101)
        // Waits for the episode to load locally before casting, so there is media to send to the
        // TV.
        mime(p)
        Stand.click("Escolher televisão")
        // Choosing the TV route starts a Cast session; the local player must stop, and episode
        // changes are refused while casting.
        Stand.click("TV da sala")
        Stand.waitText("Transmitindo na TV.")
        assertTrue(p.casting && p.player?.playWhenReady == false)
        Stand.click("Próximo")
        assertEquals("Encerre a transmissão na TV antes de trocar de episódio.", p.status.text.toString())
        // The remote media client of the current session keeps the paused state, so each toggle
        // can be checked on it.
        val tv = CastContext.getSharedInstance(p).sessionManager.currentCastSession!!.remoteMediaClient!!
        Stand.click("Controles")
        Stand.click("Pausar / continuar")
        assertTrue(tv.isPaused)
        Stand.click("Controles")
        Stand.click("Pausar / continuar")
        assertFalse(tv.isPaused)
        Stand.click("Controles")
        // Ending the transmission unselects the route, which ends the session, so Próximo works
        // again.
        Stand.click("Encerrar transmissão")
        Stand.waitText("Transmissão na TV encerrada.")
        Stand.click("Próximo")
        Stand.waitText("Lâmina do Vento - Episódio 2")
        Stand.click("Externo")
        // With the external source selected, no TV button may be shown.
        assertTrue(Stand.find("Assistir na TV") == null)
    }

    @Test fun actionsLinkOutAndPresenceEndsTheSession() {
        Stand.account()
        val p = player(103)
        Stand.click("Download")
        // Download hands the source URL to another app, seen as the data of the next started
        // intent.
        assertEquals("https://streaming.example/media/clip.mp4", shadowOf(p).nextStartedActivity.dataString)
        Stand.click("Compartilhar")
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(p).nextStartedActivity.action)
        // Logging out on the server drops the token; advancing the main looper's clock by 61
        // seconds must be enough for the player's presence check to notice and end the session.
        runBlocking { Api(p).call("logout", "POST") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Stand.waitText("Sua sessão foi encerrada.")
    }
}
