package com.renvoro.app

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun stand() = Stand.start()
    @After fun config() = Stand.config(null)

    private fun launch() = Stand.open(MainActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))

    @Test fun startShowsTheHomeFromTheSite() {
        launch()
        Stand.waitText("Estrela Distante")
        val texts = Stand.texts()
        assertTrue(texts.toString(), "RenvoRo" in texts && "Lâmina do Vento" in texts && "Últimos episódios" in texts)
        assertTrue(Stand.find("Publicidade") != null)
    }

    @Test fun requiredUpdateBlocksTheAppUntilTheSiteAllowsIt() {
        Stand.config { it.put("minimum_version_code", 4).put("latest_version_code", 4).put("update_message", "Atualize já.") }
        launch()
        Stand.waitText("Atualize já.")
        assertTrue(Stand.find("Baixar atualização") != null && Stand.find("Animes") == null)
        Stand.config(null)
        Stand.click("Tentar novamente")
        Stand.waitText("Animes")
    }

    @Test fun logInShowsTheServersErrorThenTheAccount() {
        val email = Stand.account()
        Api(app).session.remove("token")
        launch()
        Stand.click("Conta")
        val fields = Stand.views().filterIsInstance<com.google.android.material.textfield.TextInputEditText>()
        fields[0].setText(email)
        fields[1].setText("errada")
        Stand.click("Entrar")
        Stand.waitText("E-mail ou senha incorretos.")
        fields[1].setText("segredo1")
        Stand.click("Entrar")
        Stand.waitText("Sair")
        assertTrue(Api(app).session.loggedIn() && email in Stand.texts())
    }

    @Test fun createAccountThenLogOut() {
        launch()
        Stand.click("Conta")
        Stand.click("Criar conta")
        val fields = Stand.views().filterIsInstance<com.google.android.material.textfield.TextInputEditText>()
        fields[0].setText("Nova Pessoa")
        fields[1].setText("nova${System.nanoTime()}@renvoro.test")
        fields[2].setText("segredo1")
        Stand.click("Criar conta")
        Stand.waitText("Nova Pessoa")
        Stand.click("Sair")
        Stand.waitText("Criar conta")
        assertFalse(Api(app).session.loggedIn())
        assertEquals("Você saiu da conta.", ShadowToast.getTextOfLatestToast())
    }
}
