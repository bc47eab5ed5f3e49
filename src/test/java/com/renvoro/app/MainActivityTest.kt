package com.renvoro.app

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before fun stand() = Stand.start()

    private fun launch(intent: Intent? = null): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, start).setup().get().also { Stand.screen = it }
    }

    @Test fun startShowsTheHomeFromTheSite() {
        launch()
        Stand.waitText("Animes")
        val texts = Stand.texts()
        assertTrue(texts.toString(), "RenvoRo" in texts && "Lâmina do Vento" in texts && "Últimos episódios" in texts)
    }
}
