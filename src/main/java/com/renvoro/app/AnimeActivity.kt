/*
 * Shows one anime's detail page. The activity reads a positive "id" extra, fetches "animes/<id>"
 * through Api on the lifecycle scope, and rebuilds the whole content column from the returned JSON
 * in show. Both load and show clear content first, so a retry or a status change redraws the page
 * from scratch. Picking a list chip posts the new status, writes it into the same JSONObject and
 * calls show again, so the page shows it without a new fetch. A busy flag stops a second list
 * request from starting while one is pending.
 */
package com.renvoro.app

import android.content.Intent
import android.os.Bundle
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

class AnimeActivity : AppCompatActivity() {
    private lateinit var api: Api
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    /**
     * Zero means no id was passed; onCreate closes the screen for zero or any lower value.
     */
    private var animeId = 0
    /**
     * True while a list-status POST is pending; that request's finally block clears it.
     */
    private var busy = false

    private fun dp(v: Int) = AppUi.dp(this, v)
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AppTheme.window(this)
        api = Api(this)
        animeId = intent.getIntExtra("id", 0)
        // finish() returns Unit, so this ends onCreate before any view is set. An intent without
        // "id" gets the default 0 and lands here.
        if (animeId <= 0) return finish()
        val frame = AppUi.screen(this, "Carregando anime…") { finish() }
        title = frame.title; status = frame.status; content = frame.content
        setContentView(frame.root)
        load()
    }

    /**
     * Clears the page before fetching, which also removes the retry button left by an earlier
     * failure.
     */
    private fun load() {
        content.removeAllViews()
        status.text = "Carregando anime…"
        lifecycleScope.launch {
            try {
                show(api.call("animes/$animeId"))
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // Cancellation is rethrown above, so a coroutine stopped with the activity ends
                // quietly. Any other failure shows its message, or the fallback text when it has
                // none.
                status.text = e.message ?: "Não foi possível carregar o anime."
                content.addView(AppUi.button(this@AnimeActivity, "Tentar novamente", R.drawable.ic_refresh) { load() })
            }
        }
    }

    private fun show(a: JSONObject) {
        content.removeAllViews()
        status.text = ""
        title.text = a.optString("title")
        content.addView(Cards.image(this, a.optString("cover").ifBlank { a.optString("image") }),
            LinearLayout.LayoutParams(-1, (resources.displayMetrics.widthPixels - dp(32)) * 9 / 16))
        content.addView(AppUi.text(this, a.optString("title"), 20, true).apply { setPadding(0, dp(10), 0, dp(2)) })
        val genres = a.optJSONArray("genres") ?: JSONArray()
        // The year is included only when positive, then the genres are joined with " · ". An empty
        // genre list becomes null and drops out, so year 2021 with Ação and Drama shows "2021 ·
        // Ação · Drama", and neither gives an empty line.
        val info = listOfNotNull(a.optInt("year").takeIf { it > 0 }?.toString(),
            (0 until genres.length()).joinToString(" · ") { genres.optString(it) }.ifBlank { null })
        content.addView(LinearLayout(this).apply {
            addView(AppUi.text(this@AnimeActivity, info.joinToString(" · "), 13, muted = true), LinearLayout.LayoutParams(0, -2, 1f))
            a.optString("audio_label").takeIf { it.isNotBlank() }?.let { addView(AppUi.badge(this@AnimeActivity, SiteLinks.badge(it))) }
        })
        a.optString("synopsis").ifBlank { a.optString("description") }.takeIf { it.isNotBlank() }?.let {
            content.addView(AppUi.text(this, it, 14, muted = true))
        }

        content.addView(AppUi.section(this, "Minha lista"))
        val chips = LinearLayout(this)
        for ((key, name) in Cards.LIST_STATUSES) {
            // A chip is drawn selected when its key equals the anime's current list_status;
            // tapping it calls list with that key.
            chips.addView(AppUi.chip(this, name, key == a.optString("list_status")) { list(a, key) },
                LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(8) })
        }
        content.addView(HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; addView(chips) })

        // The share row appears only when web_url passes SiteLinks.isSitePage. The cast below
        // relies on AppUi.row having set LinearLayout params.
        a.optString("web_url").takeIf(SiteLinks::isSitePage)?.let { url ->
            content.addView(AppUi.row(this, "Compartilhar", "WhatsApp, Telegram, redes sociais", R.drawable.ic_share) {
                Share.send(this, "Assistir ${a.optString("title")}", url)
            }.apply { (layoutParams as LinearLayout.LayoutParams).topMargin = dp(12) })
        }

        content.addView(AppUi.section(this, "Episódios"))
        Cards.episodeGrid(this, content, a.optJSONArray("episodes") ?: JSONArray())
    }

    private fun list(a: JSONObject, key: String) {
        // A logged-out user is sent to MainActivity with open_account, which its open() routes to
        // the account screen; this page stays underneath.
        if (!api.session.loggedIn()) {
            toast("Entre na sua conta para montar a sua lista.")
            startActivity(Intent(this, MainActivity::class.java).putExtra("open_account", true))
            return
        }
        // Taps are ignored while a request runs. busy is reset in finally whether the POST
        // succeeds, fails or is cancelled.
        if (busy) return; busy = true
        lifecycleScope.launch {
            try {
                val r = api.call("animes/$animeId/list", "POST", JSONObject().put("status", key))
                r.optString("message").takeIf(String::isNotBlank)?.let { toast(it) }
                // put changes and returns the same object, so later taps on list pass the updated
                // status along too.
                show(a.put("list_status", key))
            } catch (e: CancellationException) { throw e } catch (e: Exception) { status.text = e.message } finally { busy = false }
        }
    }
}
