package com.renvoro.app

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    @Before fun stand() = Stand.start()

    private fun player(id: Int): PlayerActivity {
        val home = Stand.open(MainActivity::class.java)
        Cards.openEpisode(home, id)
        return Stand.next(home) as PlayerActivity
    }

    private fun mime(p: PlayerActivity) = Stand.until { p.player?.currentMediaItem?.localConfiguration?.mimeType }

    @Test fun loadsAndPlaysAnEpisode() {
        val p = player(101)
        Stand.waitText("Lâmina do Vento - Episódio 1")
        assertEquals("video/mp4", mime(p))
        Stand.until { p.player?.isPlaying?.takeIf { it } }
        Stand.click("HLS · 480p")
        Stand.until { mime(p).takeIf { it == "application/x-mpegURL" } }
        Stand.click("Próximo")
        Stand.waitText("Lâmina do Vento - Episódio 2")
        Stand.click("Reserva")
        Stand.waitText("Este player falhou. Tente outro player acima.")
        Stand.click("Externo")
        Stand.waitText("Não foi possível preparar o player.")
        Stand.open(MainActivity::class.java)
        Stand.waitText("CONTINUAR ASSISTINDO")
    }

    @Test fun seenAndReportNeedTheAccountAndReachTheSite() {
        player(102)
        Stand.click("Visto")
        assertEquals("Entre na sua conta para marcar episódios.", ShadowToast.getTextOfLatestToast())
        Stand.account()
        val p = player(102)
        Stand.click("Visto")
        Stand.until { ShadowToast.getTextOfLatestToast().takeIf { it == "Marcado como visto." } }
        Stand.click("Relatar problema")
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Stand.waitText("Escolha pelo menos um motivo.")
        Stand.click("Relatar problema")
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(dialog.listView, 2, 2)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Stand.until { ShadowToast.getTextOfLatestToast().takeIf { it == "Obrigado! A equipe vai verificar." } }
        assertTrue(p.episodeId == 102)
    }
}
