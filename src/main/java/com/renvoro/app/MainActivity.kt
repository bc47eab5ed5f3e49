/*
 * Hosts the home, account and embedded site-page screens in one activity. Each screen starts with
 * frame, which cancels the pending load, destroys any WebView, records the screen kind and builds
 * a fresh layout, so nothing from the previous screen survives. Back from anything but home
 * returns home. Remote config is used at once from what was stored and refreshed in the
 * background; frame snapshots its UI signature and blocked flag so onCreate can tell whether home
 * must be rebuilt. Deep-link extras go through open, and sign-in, sign-out and the Google exchange
 * all end by rebuilding the account screen.
 */
package com.renvoro.app

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    private lateinit var api: Api
    private lateinit var root: LinearLayout
    private lateinit var header: LinearLayout
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var scroll: ScrollView
    private lateinit var content: LinearLayout
    /**
     * Only the page screen creates one. dropWeb clears it, and the page loader's identity checks
     * use that to ignore late callbacks.
     */
    private var web: WebView? = null
    /**
     * Home and account loads are stored here so the next frame call cancels them before they fill
     * a newer screen.
     */
    private var loadJob: Job? = null
    /**
     * Holds "home", "account" or "page"; it decides what back does and whether onRestart and a
     * config refresh rebuild home.
     */
    private var screen = "home"
    /**
     * Config state as of the last frame call, compared after refresh to see whether the shown
     * screen is stale.
     */
    private var signature = ""
    private var wasBlocked = false

    private fun dp(v: Int) = AppUi.dp(this, v)
    internal fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        api = Api(this)
        // A configuração guardada vale já (tema, nome, push); a nova chega em segundo plano.
        RemoteAppConfig.initialize(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // From account or a page, back returns to home instead of closing the app.
                if (screen == "home") finish() else home()
            }
        })
        home()
        // Runs only on first creation: a recreated activity has saved state and does not replay
        // the launch intent's deep link.
        if (state == null) open(intent)
        lifecycleScope.launch {
            RemoteAppConfig.refresh(this@MainActivity)
            // Rebuilds when the signature or the blocked flag changed since the last frame, but
            // off home only if now blocked. A signature change while on account leaves that screen
            // alone, while blocked turning true on any screen shows the block.
            if ((RemoteAppConfig.uiSignature != signature || RemoteAppConfig.blocked != wasBlocked) &&
                (screen == "home" || RemoteAppConfig.blocked)
            ) home()
            // The first-open prompt takes precedence; the offer dialog is shown only when that
            // prompt isn't due.
            if (Push.shouldAskOnFirstOpen(this@MainActivity)) StartConfiguredNotificationCoroutine()()
            else if (Push.shouldOffer(this@MainActivity)) offer()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so getIntent returns it, then handles its extras.
        setIntent(intent)
        open(intent)
    }

    override fun onRestart() {
        super.onRestart()
        // De volta de outra tela: a lista e o "continuar" podem ter mudado.
        if (screen == "home") home()
    }

    override fun onDestroy() {
        // Releases the WebView before the activity is torn down.
        dropWeb()
        super.onDestroy()
    }

    private fun open(intent: Intent) {
        val anime = intent.getIntExtra("open_anime", 0)
        val episode = intent.getIntExtra("open_episode", 0)
        val url = intent.getStringExtra("open_url").orEmpty()
        // Checked in this order, and only the first match runs. An intent with open_anime 5 and
        // open_account true opens the anime alone. open_url must pass SiteLinks.isSitePage.
        when {
            anime > 0 -> Cards.openAnime(this, anime)
            episode > 0 -> Cards.openEpisode(this, episode)
            SiteLinks.isSitePage(url) -> page(url)
            intent.getBooleanExtra("open_account", false) -> account()
        }
    }

    private fun frame(heading: String, kind: String) {
        // Cancelling first keeps a late response from writing into the views built below.
        loadJob?.cancel()
        dropWeb()
        screen = kind
        AppTheme.window(this)
        val frame = AppUi.screen(this, heading) { onBackPressedDispatcher.onBackPressed() }
        root = frame.root; title = frame.title; status = frame.status; scroll = frame.scroll; content = frame.content
        // Relies on AppUi.screen putting the header row first in root.
        header = root.getChildAt(0) as LinearLayout
        // On home the header's first child is hidden, and the title gets left padding in its
        // place.
        if (kind == "home") { header.getChildAt(0).visibility = View.GONE; title.setPadding(dp(16), 0, 0, 0) }
        setContentView(root)
        signature = RemoteAppConfig.uiSignature
        wasBlocked = RemoteAppConfig.blocked
    }

    private fun dropWeb() {
        // Stops loading, then destroys the view. Setting web to null makes any pending page
        // callback's web === view check fail.
        web?.run { stopLoading(); destroy() }
        web = null
    }

    private fun view(url: String) {
        // Any failure to start a viewer, such as no app handling the address, becomes a toast.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { toast("Nenhum aplicativo abre este link.") }
    }

    private fun home() {
        frame(RemoteAppConfig.appName.ifBlank { "RenvoRo" }, "home")
        // A blocked config replaces the whole home with the block screen: no account button and no
        // home request.
        if (RemoteAppConfig.blocked) return blocked()
        header.addView(AppUi.button(this, "Conta") { account() }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        val release = RemoteAppConfig.release
        // The update row is added before anything loads and opens release.apk through view.
        if (release.available) content.addView(AppUi.row(this, "Atualização disponível", "Toque para baixar a versão nova", R.drawable.ic_download) { view(release.apk) })
        status.text = "Carregando…"
        loadJob = lifecycleScope.launch {
            try {
                val home = api.call("home")
                status.text = ""
                // Highlights appear only when non-empty, and resume only when present. Missing
                // episode or anime arrays render as empty grids.
                home.optJSONArray("highlights")?.takeIf { it.length() > 0 }?.let { content.addView(Cards.highlights(this@MainActivity, it)) }
                home.optJSONObject("continue")?.let { content.addView(Cards.resume(this@MainActivity, it)) }
                banner()
                content.addView(AppUi.section(this@MainActivity, "Últimos episódios"))
                Cards.episodeGrid(this@MainActivity, content, home.optJSONArray("episodes") ?: JSONArray())
                content.addView(AppUi.section(this@MainActivity, "Animes"))
                Cards.animeGrid(this@MainActivity, content, home.optJSONArray("animes") ?: JSONArray(), showStatus = true)
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                status.text = e.message ?: "Não foi possível carregar o início."
                content.addView(AppUi.button(this@MainActivity, "Tentar novamente", R.drawable.ic_refresh) { home() })
            }
        }
    }

    private fun banner() {
        val ad = RemoteAppConfig.adBanner
        // AdBannerConfig.from leaves enabled false unless the image passed its URL rule. The link
        // may still be empty, so a tap handler is added only when it isn't.
        if (!ad.enabled) return
        content.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = "Publicidade"
            if (ad.link.isNotBlank()) setOnClickListener { view(ad.link) }
            Glide.with(this@MainActivity).load(ad.image).placeholder(R.drawable.placeholder).into(this)
        }, LinearLayout.LayoutParams(-1, dp(90)).apply { topMargin = dp(10) })
    }

    private fun blocked() {
        val move = RemoteAppConfig.move
        // When a move notice is enabled, the title, button and address come from move; otherwise
        // the screen asks for the update and opens release.apk.
        content.addView(AppUi.text(this, if (move.enabled) move.title else "Atualização necessária", 20, true))
        content.addView(AppUi.text(this, RemoteAppConfig.blockedMessage, 15, muted = true))
        if (move.enabled) content.addView(AppUi.button(this, move.button, R.drawable.ic_download, true) { view(move.url) })
        else content.addView(AppUi.button(this, "Baixar atualização", R.drawable.ic_download, true) { view(RemoteAppConfig.release.apk) })
        content.addView(AppUi.button(this, "Tentar novamente", R.drawable.ic_refresh) {
            // retry comes first because refresh skips a fetch made too soon after the last one
            // unless retried. home then redraws from whatever config results.
            RemoteAppConfig.retry()
            status.text = "Verificando…"
            lifecycleScope.launch { RemoteAppConfig.refresh(this@MainActivity); home() }
        })
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun page(url: String) {
        frame(RemoteAppConfig.appName.ifBlank { "RenvoRo" }, "page")
        // The scroll view is removed so the WebView, with height 0 and weight 1, fills the space
        // under the header.
        root.removeView(scroll)
        val view = WebView(this).also { web = it }
        root.addView(view, LinearLayout.LayoutParams(-1, 0, 1f))
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.webViewClient = object : WebViewClient() {
            // Páginas de anime e episódio do site ficam aqui; o resto abre fora do app.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                val link = request.url.toString()
                // Links that SiteLinks.kind recognises stay in the WebView. Anything else is
                // handed to view, and returning true cancels the WebView load.
                if (SiteLinks.kind(link) != null) return false
                view(link)
                return true
            }
            override fun onPageFinished(v: WebView, u: String) { status.text = "" }
        }
        status.text = "Abrindo a página…"
        // Both callbacks hop to the UI thread. The web === view check drops them once the user has
        // left this page or opened another one.
        WebDnsBridge.prepare({
            runOnUiThread { if (web === view) view.loadUrl(url) }
        }, {
            runOnUiThread {
                if (web === view) status.text = "Não foi possível abrir a página. Atualize o Android System WebView e tente novamente."
            }
        })
    }

    private fun offer() {
        AlertDialog.Builder(this).setTitle("Avisos de episódios")
            .setMessage("Receba um aviso quando sair episódio novo dos seus animes.")
            .setPositiveButton("Ativar") { _, _ -> lifecycleScope.launch { AccountNotificationCoroutine(this@MainActivity)() } }
            .setNegativeButton("Agora não", null).show()
    }

    fun account() {
        frame("Conta", "account")
        // Without a session, the login form replaces this frame.
        if (!api.session.loggedIn()) return login(false)
        status.text = "Carregando…"
        loadJob = lifecycleScope.launch {
            try {
                val me = api.call("me")
                val user = me.optJSONObject("user") ?: me
                status.text = ""
                content.addView(AppUi.text(this@MainActivity, user.optString("name"), 20, true))
                content.addView(AppUi.text(this@MainActivity, user.optString("email"), 14, muted = true).apply { setPadding(0, 0, 0, dp(12)) })
                // The subtitle reflects Push.enabled() when the row is built; tapping runs the
                // notification flow without redrawing.
                content.addView(AppUi.row(this@MainActivity, "Avisos", if (Push.enabled()) "Ativados" else "Toque para ativar", R.drawable.ic_clock) {
                    lifecycleScope.launch { AccountNotificationCoroutine(this@MainActivity)() }
                })
                content.addView(AppUi.row(this@MainActivity, "Foto do perfil", "Trocar a sua foto", R.drawable.ic_share) {
                    startActivity(Intent(this@MainActivity, CommunityActivity::class.java).putExtra("screen", "profile"))
                })
                content.addView(AppUi.row(this@MainActivity, "Sair", user.optString("email"), R.drawable.ic_back) { logout() })
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Um 401 já apagou o token: volta o formulário de entrada.
                if (e is ApiError && e.status == 401) return@launch login(false)
                status.text = e.message
                content.addView(AppUi.button(this@MainActivity, "Tentar novamente", R.drawable.ic_refresh) { account() })
            }
        }
    }

    private fun login(register: Boolean) {
        // Each switch between login and register calls this again, which rebuilds the frame and
        // loses the typed values.
        frame("Conta", "account")
        // The name field exists only when registering and sits above e-mail. Otherwise name stays
        // null and no name key is sent.
        val name = if (register) AppUi.field(this, "Nome").also { content.addView(it.first) }.second else null
        val (emailBox, email) = AppUi.field(this, "E-mail")
        val (passwordBox, password) = AppUi.field(this, "Senha", true)
        content.addView(emailBox)
        content.addView(passwordBox)
        content.addView(AppUi.button(this, if (register) "Criar conta" else "Entrar", primary = true) {
            // E-mail and name are trimmed; the password is sent exactly as typed.
            val body = JSONObject().put("email", email.text.toString().trim()).put("password", password.text.toString())
            name?.let { body.put("name", it.text.toString().trim()) }
            signIn(if (register) "register" else "login", body)
        })
        content.addView(AppUi.button(this, if (register) "Já tenho conta" else "Criar conta") { login(!register) })
        // Google sign-in is offered only when the config has a client id.
        if (RemoteAppConfig.googleClientId.isNotBlank()) content.addView(AppUi.button(this, "Entrar com Google") {
            lifecycleScope.launch {
                when (val result = GoogleSignIn.idToken(this@MainActivity, RemoteAppConfig.googleClientId)) {
                    is GoogleSignIn.Result.Token -> signIn("session/exchange", JSONObject().put("id_token", result.idToken))
                    GoogleSignIn.Result.Cancelled -> Unit
                    GoogleSignIn.Result.Unavailable -> status.text = "Entrar com Google não está disponível neste aparelho."
                }
            }
        })
    }

    private fun signIn(path: String, body: JSONObject) {
        status.text = "Enviando…"
        lifecycleScope.launch {
            try {
                val r = api.call(path, "POST", body)
                // getString throws when the response has no token, and the catch below shows that
                // failure.
                api.session.put("token", r.getString("token"))
                // push_id may be absent, in which case null is passed.
                Push.login(this@MainActivity, r.optJSONObject("user")?.optString("push_id"))
                // account reloads "me" with the new token.
                account()
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                status.text = e.message ?: "Não foi possível entrar."
            }
        }
    }

    private fun logout() {
        lifecycleScope.launch {
            // Server-side logout failures are ignored, so the local token is removed and Push
            // logged out regardless.
            try { api.call("logout", "POST") } catch (e: CancellationException) { throw e } catch (_: Exception) {}
            api.session.remove("token")
            Push.logout(this@MainActivity)
            toast("Você saiu da conta.")
            account()
        }
    }
}
