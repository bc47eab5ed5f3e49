/*
 * Drives MainActivity end to end under Robolectric against the local server that Stand starts,
 * checking the home, the update gate, sign-in, push-tap extras, the remote theme and the
 * notification prompt. Each test opens the activity through Stand.open, which makes it the screen
 * that Stand's text, find and click helpers read. It then polls with Stand.waitText or
 * Stand.until, which advance the main looper in small steps until the expected value appears or 15
 * seconds pass. The remote config is a file that Stand.config rewrites, and the @After hook
 * restores it so one test's change does not reach the next.
 */
package com.renvoro.app

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter rather than a stored value, because Robolectric gives each test its own
     * application, so the instance is read again at each use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Only launches the server process when nothing answers on loopback port 443, then calls
     * RemoteAppConfig.retry so the activity fetches the config again.
     */
    @Before fun stand() = Stand.start()
    /**
     * Null rewrites the config copy from stubs/config.json and refreshes RemoteAppConfig, undoing
     * any change a test made.
     */
    @After fun config() = Stand.config(null)

    /**
     * The default is the launcher intent, so the activity starts as it does from the home screen;
     * tests pass their own intent to carry push extras.
     */
    private fun launch(intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)) = Stand.open(MainActivity::class.java, intent)

    @Test fun startShowsTheHomeFromTheSite() {
        launch()
        // Waits for text that comes from the site, so the snapshot below is taken after the home
        // data has loaded.
        Stand.waitText("Estrela Distante")
        val texts = Stand.texts()
        // The assertion message is the full list of shown texts, so a failure prints what the
        // screen held.
        assertTrue(texts.toString(), "RenvoRo" in texts && "Lâmina do Vento" in texts && "Últimos episódios" in texts)
        assertTrue(Stand.find("Publicidade") != null)
    }

    @Test fun requiredUpdateBlocksTheAppUntilTheSiteAllowsIt() {
        // Raising the minimum and latest version codes puts the app behind the update gate, which
        // shows the site's message and no Animes tab.
        Stand.config { it.put("minimum_version_code", 4).put("latest_version_code", 4).put("update_message", "Atualize já.") }
        launch()
        Stand.waitText("Atualize já.")
        assertTrue(Stand.find("Baixar atualização") != null && Stand.find("Animes") == null)
        // The config is restored and refreshed before the retry, so the refetch behind the retry
        // button no longer sees the raised minimum.
        Stand.config(null)
        Stand.click("Tentar novamente")
        Stand.waitText("Animes")
    }

    @Test fun logInShowsTheServersErrorThenTheAccount() {
        val email = Stand.account()
        // Stand.account registers and stores a token, which is removed here so the account screen
        // opens on the login form.
        Api(app).session.remove("token")
        launch()
        Stand.click("Conta")
        // Fields are taken in view order: e-mail first, password second.
        val fields = Stand.views().filterIsInstance<com.google.android.material.textfield.TextInputEditText>()
        fields[0].setText(email)
        fields[1].setText("errada")
        Stand.click("Entrar")
        // The wrong password must show the server's error and keep the form, so the same field
        // objects are reused for the second try.
        Stand.waitText("E-mail ou senha incorretos.")
        fields[1].setText("segredo1")
        Stand.click("Entrar")
        Stand.waitText("Sair")
        assertTrue(Api(app).session.loggedIn() && email in Stand.texts())
    }

    @Test fun googleSignInExchangesTheAccountsToken() {
        Api(app).session.remove("token")
        launch()
        Stand.click("Conta")
        Stand.click("Entrar com Google")
        Stand.waitText("conta.google@renvoro.test")
        assertTrue(Api(app).session.loggedIn() && "Conta Google" in Stand.texts())
        val user = runBlocking { Api(app).call("me") }.getJSONObject("user")
        // The member id that Push stored must equal the push_id the server holds for the signed-in
        // user.
        assertEquals(user.getString("push_id"), app.getSharedPreferences("animes-push", 0).getString("member", null))
    }

    @Test fun createAccountThenLogOut() {
        launch()
        Stand.click("Conta")
        Stand.click("Criar conta")
        val fields = Stand.views().filterIsInstance<com.google.android.material.textfield.TextInputEditText>()
        fields[0].setText("Nova Pessoa")
        // System.nanoTime keeps the e-mail unique, so registration does not collide with accounts
        // made earlier in the same server run.
        fields[1].setText("nova${System.nanoTime()}@renvoro.test")
        fields[2].setText("segredo1")
        Stand.click("Criar conta")
        Stand.waitText("Nova Pessoa")
        Stand.click("Sair")
        Stand.waitText("Criar conta")
        assertFalse(Api(app).session.loggedIn())
        assertEquals("Você saiu da conta.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun pushTapExtrasOpenTheirScreens() {
        val intent = { Intent(app, MainActivity::class.java) }
        // Anime and episode extras make the activity start another one, which is read from the
        // shadow's next started intent.
        var home = launch(intent().putExtra("open_anime", 2))
        assertEquals(2, shadowOf(home).nextStartedActivity.getIntExtra("id", 0))
        home = launch(intent().putExtra("open_episode", 104))
        assertEquals(PlayerActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        launch(intent().putExtra("open_url", "https://streaming.example/anime/cafe-dos-sonhos"))
        // Waits until the loading message is gone, because the URL check needs the page already
        // handed to the single WebView.
        Stand.until { Stand.texts().takeIf { "Abrindo a página…" !in it } }
        assertEquals("https://streaming.example/anime/cafe-dos-sonhos", shadowOf(Stand.views().filterIsInstance<WebView>().single()).lastLoadedUrl)
        launch(intent().putExtra("open_account", true))
        Stand.waitText("Entrar com Google")
    }

    @Test fun remoteThemeRestylesTheHome() {
        // The theme JSON has the same shape that AppTheme.apply reads in RulesTest; its header
        // colour must become the background of the app-name view's parent.
        Stand.config { it.put("theme", JSONObject("{\"style\":\"classico\",\"colors\":{\"header\":\"#112233\"}}")).put("app_name", "Outro Nome") }
        launch()
        Stand.waitText("Outro Nome")
        // Waiting for an episode count as well means the home content has loaded before the header
        // colour is read.
        Stand.waitText("3 eps")
        // 0xFF112233 is #112233 with full alpha, the form in which a ColorDrawable reports its
        // colour.
        assertEquals(0xFF112233.toInt(), ((Stand.find("Outro Nome")!!.parent as View).background as ColorDrawable).color)
    }

    @Test fun notificationsAskOnFirstOpenThenOfferOnce() {
        // A UUID-shaped app id is one that Push.validAppId accepts, which turns push on for this
        // run.
        Stand.config { it.getJSONObject("push").put("onesignal_app_id", "0a1b2c3d-0a1b-0a1b-0a1b-0a1b2c3d4e5f") }
        // With notifications disabled in the shadow, the app has a reason to ask for them.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch()
        // The first launch must record that it asked on first open; the second launch must then
        // show the offer dialog and set the offered flag.
        Stand.until { app.getSharedPreferences("animes-push", 0).getBoolean("first_open_asked", false).takeIf { it } }
        launch()
        Stand.until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
        assertTrue(app.getSharedPreferences("animes-push", 0).getBoolean("offered", false))
    }
}
