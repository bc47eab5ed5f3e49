/*
 * Robolectric tests of the anime page. The first goes from a home card to the page, checks the
 * episode list, sets a list status and verifies that home shows it after the activity restarts.
 * The second checks that a logged-out tap on a list chip sends the user to MainActivity's account
 * screen.
 */
package com.renvoro.app

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AnimeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun stand() = Stand.start()

    @Test fun pageShowsEpisodesAndSetsTheListStatusShownOnTheHome() {
        Stand.account()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get().also { Stand.screen = it }
        Stand.waitText("Estrela Distante")
        Stand.click("Estrela Distante")
        val page = Stand.next(home)
        assertTrue(page is AnimeActivity)
        Stand.waitText("Episódios")
        // The episode card text must appear exactly once; on failure the message prints every
        // visible text.
        assertTrue(Stand.texts().toString(), Stand.texts().count { it == "Episódio 1 2" } == 1)
        Stand.click("Quero ver")
        // Waits for the toast carrying the server's reply to the list POST.
        Stand.until { ShadowToast.getTextOfLatestToast() }
        Stand.click("Episódio 1 2")
        assertEquals(PlayerActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        Stand.screen = home
        // Restarting runs MainActivity.onRestart, which rebuilds home while on the home screen, so
        // the new status must appear there.
        controller.pause().stop().restart().start().resume()
        Stand.until { Stand.texts().takeIf { "Quero ver" in it } }
    }

    @Test fun listStatusLoggedOutSendsToTheAccount() {
        val page = Stand.open(AnimeActivity::class.java, Intent(app, AnimeActivity::class.java).putExtra("id", 1))
        // There is no Stand.account call in this test, so no session exists.
        Stand.click("Completo")
        val next = shadowOf(page).nextStartedActivity
        assertTrue(next.getBooleanExtra("open_account", false) && next.component!!.className == MainActivity::class.java.name)
    }
}
