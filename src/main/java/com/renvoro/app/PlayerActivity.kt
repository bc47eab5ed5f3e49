/*
 * Shows one episode and plays it: it fetches the episode JSON by id, builds the header, the player
 * tabs and the action list from it, then plays the selected source either in an ExoPlayer or in a
 * WebView. Each load increments a generation counter and cancels the previous job, so a late
 * response for an older episode or a destroyed screen is dropped. Every play() first calls
 * destroyLocal(), so only one player, one WebView and one set of overlays exist at a time. Cast
 * session callbacks are registered in onStart and removed in onStop, and while casting, changing
 * player or episode is refused. Switching to landscape turns the layout into video only.
 */
package com.renvoro.app

import android.annotation.SuppressLint
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Rational
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.mediarouter.app.MediaRouteButton

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {
    private lateinit var api: Api
    private lateinit var root: LinearLayout
    private lateinit var top: LinearLayout
    private lateinit var title: TextView
    private lateinit var host: FrameLayout
    private lateinit var tabsScroll: HorizontalScrollView
    private lateinit var tabs: LinearLayout
    internal lateinit var status: TextView
    private lateinit var actionsScroll: ScrollView
    private lateinit var actions: LinearLayout
    private var playerView: PlayerView? = null
    internal var player: ExoPlayer? = null
    private var web: WebView? = null
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null
    private var cast: CastContext? = null
    private var castRow: View? = null
    private var listenerRegistered = false
    private var loadJob: Job? = null
    /**
     * Zero or less means no episode: onCreate finishes on it and go() ignores it. mutate() and
     * record() copy it before launching, so a reply is matched against the episode that was
     * showing when the request started.
     */
    internal var episodeId = 0
    private var data: JSONObject? = null
    /**
     * Index into the players array. It survives recreation through the saved state, is reset to 0
     * when it falls outside the loaded list, and is reset to 0 whenever go() moves to another
     * episode.
     */
    private var selected = 0
    /**
     * Makes record() send the watched call at most once per load; load() clears it.
     */
    private var counted = false
    /**
     * Bumped by load() and onDestroy; a running load compares its captured value with this and
     * stops when they differ.
     */
    private var generation = 0
    /**
     * Lets only one mutate() request run at a time; taps while it is true are ignored until the
     * request's finally block clears it.
     */
    private var mutationBusy = false
    /**
     * While true, the tabs, go(), autoNext(), the skip button and miniPlayer() refuse to act. The
     * shown code clears it when the session ends or when the user ends it from the controls
     * dialog.
     */
    internal var casting = false
    /**
     * Hides the skip button for the rest of the current playback; destroyLocal() resets it.
     */
    private var skipUsed = false
    /**
     * Once the countdown is cancelled, autoNext() does nothing more until destroyLocal() resets
     * the flag.
     */
    private var autoNextCancelled = false
    /**
     * Main-thread handler shared by the skip-button poll and the auto-next countdown.
     * destroyLocal() clears every callback on it, so no runnable outlives the player it was
     * watching.
     */
    private val ticker = Handler(Looper.getMainLooper())
    private val castListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarting(session: CastSession) = Unit
        // A newly started session immediately tries to send the current episode; sendCast() itself
        // reports when that isn't possible.
        override fun onSessionStarted(session: CastSession, sessionId: String) = sendCast()
        override fun onSessionStartFailed(session: CastSession, error: Int) {
            status.text = "Não foi possível conectar à TV (código $error)."
        }
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionEnded(session: CastSession, error: Int) {
            // Cleared here as well as in castControls(), so switching players or episodes is
            // allowed again when the receiver ends the session.
            casting = false
            status.text = "Transmissão na TV encerrada."
        }
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
            status.text = "Chromecast conectado. Use \"Assistir na TV\" para enviar o episódio."
        }
        override fun onSessionResumeFailed(session: CastSession, error: Int) {
            status.text = "Não foi possível retomar a conexão (código $error)."
        }
        override fun onSessionSuspended(session: CastSession, reason: Int) = Unit
    }

    private fun dp(v: Int) = AppUi.dp(this, v)
    private fun label(value: String, size: Int = 15, bold: Boolean = false) = AppUi.text(this, value, size, bold)
    private fun muted(value: String, size: Int = 14) = AppUi.text(this, value, size, false, true)
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    /**
     * Returns an empty array before data is loaded or when the key is missing, so callers can use
     * length() without null checks.
     */
    private fun players(): JSONArray = data?.optJSONArray("players") ?: JSONArray()
    /**
     * optJSONObject yields null for an out-of-range index, so this is null before loading and when
     * the list is empty.
     */
    private fun current(): JSONObject? = players().optJSONObject(selected)
    /**
     * PictureInPictureParams needs API 26, and the feature check excludes devices that lack
     * picture-in-picture.
     */
    private fun pipSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_PICTURE_IN_PICTURE)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AppTheme.window(this)
        api = Api(this)
        // Saved state wins over the intent extra, so a recreated screen keeps the episode that
        // go() moved to rather than the one it was launched with.
        episodeId = state?.getInt("id") ?: intent.getIntExtra("id", 0)
        selected = state?.getInt("player") ?: 0
        // Returns before any view is created, so the lateinit views stay unset. This is why
        // destroyLocal() checks host.isInitialized when onDestroy follows.
        if (episodeId <= 0) return finish()
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(AppUi.color(this@PlayerActivity, R.color.colorBackground)) }
        setContentView(root)
        // Pads the root by the system-bar insets so the header and the actions aren't drawn under
        // the bars.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val b = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(b.left, b.top, b.right, b.bottom)
            insets
        }
        top = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(AppUi.color(this@PlayerActivity, R.color.colorHeader))
        }
        top.addView(ImageButton(this).apply {
            setImageResource(R.drawable.ic_back)
            imageTintList = ColorStateList.valueOf(AppUi.color(this@PlayerActivity, R.color.colorTextPrimary))
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = "Voltar"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(48), dp(52)))
        title = AppUi.lines(label("Carregando episódio…", 17, true), 1)
        top.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(top)
        host = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        root.addView(host, LinearLayout.LayoutParams(-1, playerHeight()))
        tabs = LinearLayout(this).apply { setPadding(dp(12), dp(8), dp(12), 0) }
        tabsScroll = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(tabs) }
        root.addView(tabsScroll)
        status = muted("", 13).apply { setPadding(dp(14), dp(6), dp(14), dp(2)) }
        root.addView(status)
        actionsScroll = ScrollView(this)
        actions = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14), dp(4), dp(14), dp(16)) }
        actionsScroll.addView(actions)
        root.addView(actionsScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // If the shared cast instance can't be obtained, cast stays null, and the cast row, the
        // listener and every cast call are skipped.
        cast = try { CastContext.getSharedInstance(this) } catch (_: Exception) { null }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Back first closes a web fullscreen view, then returns from landscape to portrait,
            // and only then closes the screen.
            override fun handleOnBackPressed() {
                if (customView != null) hideCustom()
                else if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                else finish()
            }
        })
        // The lambda writes the signed-out message into status; the third argument passes whether
        // a session is active now.
        trackPresence(api, { status.text = "Sua sessão foi encerrada. Entre novamente para marcar episódios." }, api.session.loggedIn())
        load()
    }

    /**
     * Gives a 16:9 height for the screen width, capped at dp(320). Example: a width of 1080 px
     * gives 9720 / 16 = 607 px, which is kept when the cap is larger.
     */
    private fun playerHeight(): Int = (resources.displayMetrics.widthPixels * 9 / 16).coerceAtMost(dp(320))

    override fun onSaveInstanceState(out: Bundle) {
        out.putInt("id", episodeId)
        out.putInt("player", selected)
        super.onSaveInstanceState(out)
    }

    override fun onStart() {
        super.onStart()
        // listenerRegistered only becomes true when cast exists, so onStart and onStop stay paired
        // and the listener is never added twice.
        if (!listenerRegistered) {
            cast?.sessionManager?.addSessionManagerListener(castListener, CastSession::class.java)
            listenerRegistered = cast != null
        }
        web?.onResume()
    }

    override fun onStop() {
        // The ExoPlayer keeps running only in picture-in-picture. The version check
        // short-circuits, so isInPictureInPictureMode is never read below API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !isInPictureInPictureMode) player?.pause()
        web?.onPause()
        if (listenerRegistered) {
            cast?.sessionManager?.removeSessionManagerListener(castListener, CastSession::class.java)
            listenerRegistered = false
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Bumping the generation makes an in-flight load discard its result even if it finishes
        // before the cancel takes effect.
        generation++
        loadJob?.cancel()
        destroyLocal()
        super.onDestroy()
    }

    /**
     * Shared teardown used by play(), load() and onDestroy. The view is detached from the player
     * before the player is released, and the WebView is blanked, paused and destroyed before its
     * reference is dropped. host.removeAllViews() also removes the skip button, the auto-next
     * overlay and any web fullscreen view.
     */
    private fun destroyLocal() {
        ticker.removeCallbacksAndMessages(null)
        skipUsed = false
        autoNextCancelled = false
        playerView?.player = null
        player?.release()
        player = null
        playerView = null
        web?.run {
            stopLoading()
            loadUrl("about:blank")
            onPause()
            removeAllViews()
            destroy()
        }
        web = null
        customView = null
        customCallback = null
        if (this::host.isInitialized) host.removeAllViews()
    }

    private fun load() {
        // The new version is taken before the old job is cancelled, so the old job fails its
        // generation check even if it is already past its await.
        val version = ++generation
        loadJob?.cancel()
        destroyLocal()
        counted = false
        data = null
        // The old tabs and actions are cleared at once, so the previous episode's buttons can't be
        // tapped during the fetch.
        actions.removeAllViews()
        tabs.removeAllViews()
        status.text = "Carregando episódio…"
        loadJob = lifecycleScope.launch {
            try {
                val loaded = api.call("episodes/$episodeId")
                // A newer load() or onDestroy changed the generation while the call was pending,
                // so this result belongs to a stale request and is ignored.
                if (version != generation) return@launch
                data = loaded
                val anime = loaded.optString("anime_title")
                val episode = loaded.optString("label")
                title.text = "$anime - ${SiteLinks.episodeLabel(episode, loaded.optInt("season", 1))}"
                // A restored or previous index may not exist in the new list, so it falls back to
                // the first player.
                if (selected >= players().length()) selected = 0
                // The order matters: buildActions() and play() both read data and selected, which
                // are set just above.
                buildTabs()
                buildActions(loaded)
                play()
            } catch (error: CancellationException) { throw error }
            catch (error: Exception) {
                status.text = error.message ?: "Não foi possível carregar o episódio."
                // The retry button calls load() again, which resets everything and starts a fresh
                // generation.
                actions.addView(AppUi.button(this@PlayerActivity, "Tentar novamente", R.drawable.ic_refresh) { load() })
            }
        }
    }

    private fun buildTabs() {
        tabs.removeAllViews()
        val list = players()
        // With one player or none, the tab strip is hidden; setFull() uses the same rule when
        // leaving full screen.
        tabsScroll.visibility = if (list.length() > 1) View.VISIBLE else View.GONE
        for (i in 0 until list.length()) {
            val p = list.getJSONObject(i)
            // Example: at index 0, a blank name with quality "1080p" gives "Player 1 · 1080p". A
            // blank quality, or the literal text "null", adds no suffix.
            val text = p.optString("name").ifBlank { "Player ${i + 1}" } + p.optString("quality").takeIf { it.isNotBlank() && it != "null" }?.let { " · $it" }.orEmpty()
            tabs.addView(AppUi.chip(this, text, i == selected) {
                // A tap on the current tab does nothing. A tap on another tab rebuilds the strip
                // to move the highlight, then restarts playback on the new index.
                if (casting) status.text = "Encerre a transmissão na TV antes de trocar de player." else if (i != selected) {
                    selected = i; buildTabs(); play()
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        }
    }

    private fun play() {
        destroyLocal()
        // This message is shown when there are no players or the index has no entry.
        val p = current() ?: return status.run { text = "Nenhum player disponível para este episódio. Use \"Relatar problema\" para avisar a equipe." }
        val url = p.optString("url"); val type = p.optString("type", "iframe")
        // The URL is checked before either playback path, so neither ExoPlayer nor the WebView
        // receives a URL that PlayerSource.valid rejects.
        if (!PlayerSource.valid(url)) return status.run { text = "Este player precisa de um endereço HTTPS válido. Tente outro player." }
        // The type defaults to "iframe" when it is missing; PlayerSource.embedded decides whether
        // the WebView or ExoPlayer is used.
        if (PlayerSource.embedded(type)) embed(url) else local(url, type)
        // Whether the cast row appears depends on the type of the current player, so it is
        // re-evaluated on every play.
        refreshCastRow()
    }

    private fun local(url: String, type: String) {
        status.text = ""
        val view = PlayerView(this); playerView = view; host.addView(view, FrameLayout.LayoutParams(-1, -1))
        // Network reads go through AppNetwork.client via OkHttpDataSource, while DefaultDataSource
        // still handles non-network URIs.
        val source = DefaultDataSource.Factory(this, OkHttpDataSource.Factory(AppNetwork.client))
        val exo = ExoPlayer.Builder(this).setMediaSourceFactory(DefaultMediaSourceFactory(source)).build()
        player = exo; view.player = exo
        // Only the orientation is requested here; hiding the header and the actions is left to
        // onConfigurationChanged.
        view.setFullscreenButtonClickListener { full -> requestedOrientation = if (full) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT }
        exo.addListener(object : Player.Listener {
            // Fires each time playback starts, but record() sends its request only once per load
            // because of counted.
            override fun onIsPlayingChanged(isPlaying: Boolean) { if (isPlaying) { status.text = ""; record() } }
            override fun onPlayerError(error: PlaybackException) {
                // The message suggests another tab only when more than one player exists.
                status.text = if (players().length() > 1) "Este player falhou. Tente outro player acima." else "Falha na reprodução. Tente de novo ou relate o problema."
            }
            // Reaching the end starts the auto-next countdown; autoNext() itself checks whether
            // there is a next episode.
            override fun onPlaybackStateChanged(playbackState: Int) { if (playbackState == Player.STATE_ENDED) autoNext() }
        })
        // The skip button is added to host after the PlayerView, so it is drawn on top of the
        // video.
        addSkipIntro(exo)
        exo.setMediaItem(MediaItem.Builder().setUri(url).setMimeType(PlayerSource.mime(type, url)).build())
        exo.prepare(); exo.playWhenReady = true
    }

    /**
     * Rounded background for the overlay buttons. primary chooses the filled style used by
     * "Assistir agora"; the other buttons get the darker fill.
     */
    private fun pill(primary: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(20).toFloat()
        setColor(Color.parseColor(if (primary) "#F39C12" else "#CC131219"))
        setStroke(dp(1), Color.parseColor("#55FFFFFF"))
    }

    /**
     * Gives 0 when data isn't loaded or next_id is JSON null, and every caller treats 0 or less as
     * having no next episode.
     */
    private fun nextId(): Int = if (data != null && data?.isNull("next_id") == false) data!!.optInt("next_id") else 0

    // O botão aparece entre 5 s e 3 min de reprodução; o toque avança 85 segundos.
    private fun addSkipIntro(exo: ExoPlayer) {
        val skip = TextView(this).apply {
            text = "Pular abertura ›"; setTextColor(Color.WHITE); textSize = 14f; background = pill(false)
            setPadding(dp(14), dp(8), dp(14), dp(8)); visibility = View.GONE
            contentDescription = "Pular abertura: avança 85 segundos"
            setOnClickListener {
                // The skip is relative to the current position: at 20 s the player seeks to 105 s.
                player?.let { p -> p.seekTo(p.currentPosition + 85_000) }
                skipUsed = true; visibility = View.GONE
            }
        }
        host.addView(skip, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { setMargins(0, dp(12), dp(12), 0) })
        // Polls once a second. The poll stops for good when the player is null or has been
        // replaced (p != exo), so a tick from an earlier playback can't control the new button.
        val tick = object : Runnable {
            override fun run() {
                val p = player ?: return
                if (p != exo) return
                val pos = p.currentPosition
                // Example: the button is hidden at 4 s, shown from 5 s to 180 s inclusive, and
                // hidden from 181 s on. It is also hidden while paused, while casting and after
                // one use.
                skip.visibility = if (!skipUsed && !casting && p.isPlaying && pos in 5_000L..180_000L) View.VISIBLE else View.GONE
                ticker.postDelayed(this, 1000)
            }
        }
        ticker.postDelayed(tick, 1000)
    }

    private fun autoNext() {
        val next = nextId(); if (next <= 0 || casting || autoNextCancelled || isFinishing) return
        // The overlay is clickable so that taps on it don't reach the PlayerView underneath.
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#B3000000")); isClickable = true }
        val title = TextView(this).apply { setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER }
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) }
        val now = TextView(this).apply { text = "Assistir agora"; setTextColor(Color.parseColor("#131219")); textSize = 14f
            background = pill(true); setPadding(dp(16), dp(9), dp(16), dp(9)) }
        val cancel = TextView(this).apply { text = "Cancelar"; setTextColor(Color.WHITE); textSize = 14f
            background = pill(false); setPadding(dp(16), dp(9), dp(16), dp(9)) }
        row.addView(now, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(10) }); row.addView(cancel)
        box.addView(title); box.addView(row)
        host.addView(box, FrameLayout.LayoutParams(-1, -1))
        // The first run shows 8 and each later run comes one second after the previous one: 8, 7,
        // … 1 are shown at 0–7 s and go(next) runs at about 8 s.
        var left = 8
        val step = object : Runnable {
            override fun run() {
                if (autoNextCancelled || isFinishing) return
                // go() leads to load(), which calls destroyLocal() and so removes this overlay and
                // clears the pending ticks.
                if (left <= 0) return go(next)
                title.text = "Próximo episódio em $left s"
                left--
                ticker.postDelayed(this, 1000)
            }
        }
        // The pending tick is removed first, so the countdown can't call go() a second time.
        now.setOnClickListener { ticker.removeCallbacks(step); go(next) }
        // Setting the flag also stops a tick already queued, since run() checks it before doing
        // anything.
        cancel.setOnClickListener { autoNextCancelled = true; ticker.removeCallbacks(step); host.removeView(box) }
        ticker.post(step)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun embed(url: String) {
        status.text = "Preparando o player…"
        val view = WebView(this).also { web = it }
        host.addView(view, FrameLayout.LayoutParams(-1, -1))
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.settings.allowFileAccess = false
        view.settings.allowContentAccess = false
        view.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        view.settings.setSupportMultipleWindows(false)
        view.webViewClient = object : WebViewClient() {
            // Returning true cancels the navigation, so a link to any URL that PlayerSource.valid
            // rejects is silently dropped instead of opening.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean = !PlayerSource.valid(request.url.toString())
            @Deprecated("Android 6 (API 23) ainda usa esta versão")
            override fun shouldOverrideUrlLoading(v: WebView, url: String): Boolean = !PlayerSource.valid(url)
            override fun onPageFinished(v: WebView, u: String) {
                // The status is cleared and the view recorded only when the finished URL passes
                // PlayerSource.valid.
                if (PlayerSource.valid(u)) {
                    status.text = ""
                    record()
                }
            }
            override fun onReceivedError(v: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a main-frame failure is reported; failed sub-resources such as ads or
                // images leave the status alone.
                if (request.isForMainFrame) status.text = "O player não carregou. Tente outro player ou recarregue."
            }
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(v: View, callback: WebChromeClient.CustomViewCallback) {
                // If a fullscreen view is already showing, the new one is declined at once by
                // telling the page it was hidden.
                if (customView != null) return callback.onCustomViewHidden()
                customView = v; customCallback = callback
                host.addView(v, FrameLayout.LayoutParams(-1, -1))
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            override fun onHideCustomView() = hideCustom()
        }
        WebDnsBridge.prepare({
            // Both callbacks hop to the main thread. The web === view check drops a callback whose
            // WebView was already replaced or destroyed by play() or destroyLocal().
            runOnUiThread { if (web === view) view.loadUrl(url) }
        }, {
            runOnUiThread {
                if (web === view) status.text = "Não foi possível preparar o player. Atualize o Android System WebView e tente novamente."
            }
        })
    }

    /**
     * Removes the fullscreen view, tells the page it was hidden, and returns to portrait. back,
     * onHideCustomView and the page all lead here.
     */
    private fun hideCustom() {
        customView?.let(host::removeView)
        customView = null
        customCallback?.onCustomViewHidden()
        customCallback = null
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    private fun setFull(full: Boolean) {
        top.visibility = if (full) View.GONE else View.VISIBLE
        status.visibility = if (full) View.GONE else View.VISIBLE
        actionsScroll.visibility = if (full) View.GONE else View.VISIBLE
        tabsScroll.visibility = if (full || players().length() < 2) View.GONE else View.VISIBLE
        // In full screen, host gets height 0 with weight 1, so it fills all the space that the
        // hidden views leave.
        host.layoutParams = LinearLayout.LayoutParams(-1, if (full) 0 else playerHeight(), if (full) 1f else 0f)
    }

    override fun onConfigurationChanged(config: Configuration) {
        super.onConfigurationChanged(config)
        // Landscape alone means full screen; the system bars are hidden and come back briefly on a
        // swipe.
        val full = config.orientation == Configuration.ORIENTATION_LANDSCAPE
        setFull(full)
        WindowInsetsControllerCompat(window, root).run {
            if (full) {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else show(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun miniPlayer() {
        // player is only set for ExoPlayer sources, so picture-in-picture is never offered for
        // WebView players or while casting.
        if (!pipSupported() || player == null || casting) return
        try {
            val params = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            enterPictureInPictureMode(params)
        } catch (_: Exception) { status.text = "Mini player indisponível neste aparelho." }
    }

    override fun onPictureInPictureModeChanged(inPip: Boolean, config: Configuration) {
        super.onPictureInPictureModeChanged(inPip, config)
        // Na mini janela apenas o vídeo permanece; ao retornar respeitamos a orientação atual.
        if (inPip) setFull(true)
        // Leaving the mini window in landscape keeps the video-only layout; a screen that is
        // finishing isn't relaid out.
        if (!inPip && !isFinishing && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) setFull(false)
    }

    /**
     * Rebuilds the whole action list from d. The watched toggle calls this again after changing d,
     * so a refetch isn't needed.
     */
    private fun buildActions(d: JSONObject) {
        actions.removeAllViews()
        val animeId = d.optInt("anime_id")
        val heading = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(8), 0, dp(10)); isClickable = true; isFocusable = true
            // A tap on the title block opens the anime page while this screen stays open; the
            // "Episódios" button also finishes it.
            setOnClickListener { Cards.openAnime(this@PlayerActivity, animeId) }
        }
        val audio = d.optString("audio_label")
        heading.addView(label(d.optString("anime_title") + if (audio.isBlank()) "" else " - $audio", 19, true))
        val episodeLabel = SiteLinks.episodeLabel(d.optString("label"), d.optInt("season", 1))
        heading.addView(muted(episodeLabel + d.optString("ago").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), 13))
        d.optString("title").takeIf { it.isNotBlank() && it != "null" }?.let { heading.addView(label(it, 14)) }
        actions.addView(heading)

        actions.addView(LinearLayout(this).apply {
            // A JSON null becomes 0, which disables the button and dims it to 0.4 alpha; go()
            // ignores 0 anyway.
            val previous = if (d.isNull("previous_id")) 0 else d.optInt("previous_id")
            val next = if (d.isNull("next_id")) 0 else d.optInt("next_id")
            addView(AppUi.button(this@PlayerActivity, "Anterior", R.drawable.ic_back) { go(previous) }.apply { isEnabled = previous > 0; alpha = if (previous > 0) 1f else .4f }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(4) })
            addView(AppUi.button(this@PlayerActivity, "Episódios", R.drawable.ic_list) { Cards.openAnime(this@PlayerActivity, animeId); finish() }, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(4) })
            addView(AppUi.button(this@PlayerActivity, "Próximo", R.drawable.ic_next, true) { go(next) }.apply { isEnabled = next > 0; alpha = if (next > 0) 1f else .4f }, LinearLayout.LayoutParams(0, dp(46), 1f))
        })

        actions.addView(LinearLayout(this).apply {
            setPadding(0, dp(6), 0, 0)
            // Sem sessão abre o login; com sessão envia o novo estado e redesenha as ações.
            val watchedState = d.optBoolean("watched")
            val watchedButton = AppUi.styledButton(
                this@PlayerActivity,
                "Visto",
                R.drawable.ic_eye,
                if (watchedState) R.color.colorWatched else R.color.colorSoft,
                if (watchedState) R.color.colorBadge else R.color.colorTextPrimary
            ) {
                if (!api.session.loggedIn()) openLogin() else {
                    // The new value is the opposite of the one captured when the button was built.
                    // d is updated and the list redrawn only after the request succeeds, and
                    // mutate() ignores taps while another request is running.
                    mutate("seen", JSONObject().put("watched", !watchedState)) {
                        d.put("watched", !watchedState); buildActions(d)
                    }
                }
            }
            addView(watchedButton, LinearLayout.LayoutParams(0, dp(46), 1f).apply { rightMargin = dp(4) })
            addView(AppUi.button(this@PlayerActivity, "Relatar problema", R.drawable.ic_flag, false) { report() }, LinearLayout.LayoutParams(0, dp(46), 1.4f))
        })

        // The row is added only when download_url isn't JSON null and passes PlayerSource.valid; a
        // missing app for the link shows a toast.
        d.optString("download_url").takeIf { !d.isNull("download_url") && PlayerSource.valid(it) }?.let { url ->
            actions.addView(AppUi.row(this, "Download", "Abrir o link de download", R.drawable.ic_download) {
                try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) { toast("Nenhum aplicativo abre este link.") }
            }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(10) })
        }

        // actions was already cleared at the top, so the old reference is dropped and a fresh row
        // is inserted at its fixed position.
        castRow = null; refreshCastRow()
        // The == false test hides the row both for embedded players and when there is no current
        // player.
        if (pipSupported() && current()?.let { PlayerSource.embedded(it.optString("type")) } == false) {
            actions.addView(AppUi.row(this, "Mini player", "Continue assistindo em uma janela pequena", R.drawable.ic_play) { miniPlayer() })
        }
        // Share is shown only when web_url is accepted by SiteLinks.isSitePage.
        d.optString("web_url").takeIf(SiteLinks::isSitePage)?.let { url ->
            val label = "${d.optString("anime_title")} - ${d.optString("label")}"
            actions.addView(AppUi.row(this, "Compartilhar", "WhatsApp, Telegram, redes sociais", R.drawable.ic_share) { Share.send(this, "Assistir $label", url) })
        }
        // The comments screen gets the anime id, the episode id and a place label that joins the
        // anime title and the episode label.
        actions.addView(AppUi.row(this, "Comentários", "Converse sobre este episódio", R.drawable.ic_chat) {
            startActivity(Intent(this, CommunityActivity::class.java)
                .putExtra("screen", "comments")
                .putExtra("anime_id", animeId)
                .putExtra("episode_id", episodeId)
                .putExtra("place", d.optString("anime_title") + " - " + d.optString("label")))
        })
        d.optString("synopsis").takeIf { it.isNotBlank() }?.let { synopsis ->
            actions.addView(label("Sinopse do episódio", 15, true).apply { setPadding(0, dp(14), 0, dp(4)) })
            actions.addView(muted(synopsis))
        }
    }

    private fun refreshCastRow() {
        // The row needs a cast context and a current player that isn't embedded; it also waits for
        // data to be loaded.
        val show = cast != null && current()?.let { !PlayerSource.embedded(it.optString("type")) } == true
        // The function runs from both buildActions() and play(), so the previous row is removed
        // first and only one row ever exists.
        castRow?.let(actions::removeView); castRow = null
        if (!show || data == null) return
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(8), dp(6), dp(8), dp(6)); background = AppUi.surface(this@PlayerActivity)
            val route = MediaRouteButton(this@PlayerActivity)
            CastButtonFactory.setUpMediaRouteButton(this@PlayerActivity, route)
            route.contentDescription = "Escolher televisão"
            addView(route, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(label("Assistir na TV", 14, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(AppUi.button(this@PlayerActivity, "Controles", R.drawable.ic_cast) { castControls() })
        }
        castRow = row
        // Index 3 places the row after the heading, the navigation row and the watched/report row.
        // Example: when a download row exists, it moves down to index 4. With fewer children, the
        // row is appended at the end.
        actions.addView(row, minOf(3, actions.childCount), LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(10), 0, dp(4)) })
    }

    private fun report() {
        val items = arrayOf("Episódio fora do ar", "Sem legenda / legenda quebrada", "Episódio trocado", "Áudio quebrado")
        val checked = BooleanArray(items.size)
        AlertDialog.Builder(this).setTitle("Relatar problema")
            .setMultiChoiceItems(items, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("Enviar") { _, _ ->
                val reasons = JSONArray()
                // Reasons are sent as 1-based index strings: ticking the first and fourth items
                // sends ["1","4"]. With nothing ticked, an empty array is sent.
                checked.forEachIndexed { i, selected -> if (selected) reasons.put((i + 1).toString()) }
                // Nothing is redrawn after a report; any message in the reply is shown by mutate()
                // as a toast.
                mutate("report", JSONObject().put("reasons", reasons)) {}
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun castControls() {
        AlertDialog.Builder(this).setTitle("Assistir na TV")
            .setItems(arrayOf("Enviar este episódio", "Pausar / continuar", "Encerrar transmissão")) { _, item ->
                when (item) {
                    0 -> sendCast()
                    // Toggles remote playback only when a session with a remote media client
                    // exists; otherwise the choice does nothing.
                    1 -> cast?.sessionManager?.currentCastSession?.remoteMediaClient?.let { if (it.isPaused) it.play() else it.pause() }
                    // The flag is cleared right away, without waiting for the listener's
                    // onSessionEnded.
                    2 -> { cast?.sessionManager?.endCurrentSession(true); casting = false }
                }
            }.setNegativeButton("Fechar", null).show()
    }

    private fun openLogin() {
        toast("Entre na sua conta para marcar episódios.")
        // The extra asks MainActivity to open the account area; this screen stays on the back
        // stack.
        startActivity(Intent(this, MainActivity::class.java).putExtra("open_account", true))
    }

    private fun go(id: Int) {
        if (id <= 0) return
        if (casting) return status.run { text = "Encerre a transmissão na TV antes de trocar de episódio." }
        // Each episode has its own player list, so the index is reset before load() fetches it.
        episodeId = id; selected = 0; load()
    }

    private fun mutate(action: String, payload: JSONObject, done: () -> Unit) {
        // The episode id is captured so that a reply arriving after go() moved on neither shows
        // its message nor runs done.
        if (mutationBusy) return; mutationBusy = true; val id = episodeId
        lifecycleScope.launch {
            try {
                val r = api.call("episodes/$id/$action", "POST", payload)
                if (id == episodeId) { r.optString("message").takeIf(String::isNotBlank)?.let { toast(it) }; done() }
            } catch (e: CancellationException) { throw e } catch (e: Exception) { status.text = e.message } finally { mutationBusy = false }
        }
    }

    internal fun record() {
        // The flag is set before the request and failures are swallowed, so a failed watched call
        // isn't retried during this load.
        if (counted) return; counted = true; val id = episodeId
        lifecycleScope.launch { try { api.call("episodes/$id/watched", "POST") } catch (e: CancellationException) { throw e } catch (_: Exception) {} }
    }

    private fun sendCast() {
        // Sending needs loaded data, a current player and a connected session; each missing piece
        // ends the call, some with a hint in status.
        val d = data ?: return; val p = current() ?: return
        val session = cast?.sessionManager?.currentCastSession
        if (session?.isConnected != true) return status.run { text = "Escolha sua TV pelo ícone de transmissão. Use a mesma rede Wi-Fi." }
        val type = p.optString("type"); val url = p.optString("url")
        // Only direct media URLs can be cast; an embedded page can't be handed to the receiver.
        if (PlayerSource.embedded(type) || !PlayerSource.valid(url)) return status.run { text = "Este player não pode ser enviado para a TV." }
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_TV_SHOW).apply {
            putString(MediaMetadata.KEY_SERIES_TITLE, d.optString("anime_title"))
            putString(MediaMetadata.KEY_TITLE, d.optString("label"))
        }
        // The receiver gets the same URL and MIME type that ExoPlayer would use, marked as a
        // buffered stream, with the anime title as series and the label as title.
        val info = MediaInfo.Builder(url).setContentType(PlayerSource.mime(type, url)).setStreamType(MediaInfo.STREAM_TYPE_BUFFERED).setMetadata(metadata).build()
        // The episode id is captured for the result callback, so the reply is tied to the episode
        // that was sent.
        val id = episodeId; status.text = "Enviando para a TV…"
        session.remoteMediaClient?.load(MediaLoadRequestData.Builder().setMediaInfo(info).setAutoplay(true).build())
            ?.setResultCallback(SendCastResultCallback(id, this))
    }
}
