/*
 * Serves two screens chosen by the "screen" extra. "comments" needs a positive episode_id; it
 * loads that episode's comments into a separate list column and, for a logged-in user, adds a
 * field that posts new ones. "profile" loads "me" and lets the user pick a new photo. Rows are
 * built by comment, which inserts at a given index, so a posted comment goes to the top and loaded
 * ones are appended. The picker's result flows into upload, which decodes the image into a
 * temporary file, sends it and deletes the file.
 */
package com.renvoro.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.bumptech.glide.Glide

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

import org.json.JSONObject

/** Comentários de um episódio (screen "comments") e a foto do perfil (screen "profile"). */
class CommunityActivity : AppCompatActivity() {
    private lateinit var api: Api
    private lateinit var status: TextView
    private lateinit var content: LinearLayout
    private lateinit var list: LinearLayout
    /**
     * Set only once the profile has loaded, so upload can swap the displayed photo; it stays null
     * on the comments screen.
     */
    private var avatar: ImageView? = null
    private var episodeId = 0
    /**
     * Registered as a field initializer because the activity-result API needs registration before
     * the activity is started. A cancelled pick gives a null uri and does nothing.
     */
    private val pick = registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::upload) }

    private fun dp(v: Int) = AppUi.dp(this, v)

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        AppTheme.window(this)
        api = Api(this)
        val screen = intent.getStringExtra("screen")
        episodeId = intent.getIntExtra("episode_id", 0)
        // The screen stays open only for "profile", or for "comments" with an episode_id above 0.
        // "comments" with id 0, or any other screen value, finishes.
        if (screen != "profile" && (screen != "comments" || episodeId <= 0)) return finish()
        // The comments title is the "place" extra, which is empty when absent.
        val frame = AppUi.screen(this, if (screen == "profile") "Perfil" else intent.getStringExtra("place").orEmpty()) { finish() }
        status = frame.status; content = frame.content
        // Kept apart from content so comment rows sit below the form and can be inserted by index
        // into this column alone.
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(frame.root)
        if (screen == "profile") profile() else comments()
    }

    private fun openLogin() {
        startActivity(Intent(this, MainActivity::class.java).putExtra("open_account", true))
        finish()
    }

    private fun comments() {
        if (api.session.loggedIn()) {
            val (box, field) = AppUi.field(this, "Escreva um comentário")
            content.addView(box)
            content.addView(AppUi.button(this, "Enviar", R.drawable.ic_chat, true) {
                status.text = "Enviando…"
                lifecycleScope.launch {
                    try {
                        // The field text is sent untrimmed and unchecked; an empty text comes back
                        // as a server error whose message lands in status.
                        val posted = api.call("episodes/$episodeId/comments", "POST", JSONObject().put("text", field.text.toString()))
                        status.text = ""
                        field.setText("")
                        // Index 0 puts the new comment above all loaded ones.
                        comment(posted, 0)
                    } catch (e: CancellationException) { throw e } catch (e: Exception) { status.text = e.message }
                }
            })
        } else content.addView(AppUi.button(this, "Entre para comentar", R.drawable.ic_chat, true) { openLogin() })
        content.addView(list)
        status.text = "Carregando comentários…"
        lifecycleScope.launch {
            try {
                val items = api.call("episodes/$episodeId/comments").optJSONArray("comments")
                // A missing or empty array shows the empty-state text. The loop below then runs
                // zero times, so items!! is reached only when items is non-null.
                status.text = if (items == null || items.length() == 0) "Nenhum comentário ainda. Seja o primeiro." else ""
                // Each row goes at childCount, keeping server order; a comment posted before this
                // load finishes stays on top.
                for (i in 0 until (items?.length() ?: 0)) comment(items!!.getJSONObject(i), list.childCount)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { status.text = e.message }
        }
    }

    private fun comment(item: JSONObject, index: Int) {
        val user = item.optJSONObject("user") ?: JSONObject()
        list.addView(LinearLayout(this).apply {
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = AppUi.surface(this@CommunityActivity)
            addView(photo(user.optString("avatar"), 40))
            addView(LinearLayout(this@CommunityActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(12), 0, 0, 0)
                // The header reads "name · ago", or just the name when ago is blank.
                addView(AppUi.text(this@CommunityActivity, user.optString("name") + item.optString("ago").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), 13, true))
                addView(AppUi.text(this@CommunityActivity, item.optString("text"), 14))
            }, LinearLayout.LayoutParams(0, -2, 1f))
        }, index, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    }

    private fun photo(url: String, size: Int) = ImageView(this).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        layoutParams = LinearLayout.LayoutParams(dp(size), dp(size))
        // A blank address becomes null so Glide goes straight to the placeholder; the same
        // drawable covers load errors.
        Glide.with(this@CommunityActivity).load(url.ifBlank { null }).placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder).circleCrop().into(this)
    }

    private fun profile() {
        status.text = "Carregando…"
        lifecycleScope.launch {
            try {
                val me = api.call("me")
                // The user may be nested under "user" or be the response itself.
                val user = me.optJSONObject("user") ?: me
                status.text = ""
                content.gravity = Gravity.CENTER_HORIZONTAL
                content.addView(photo(user.optString("avatar"), 120).also { avatar = it })
                content.addView(AppUi.text(this@CommunityActivity, user.optString("name"), 20, true))
                content.addView(AppUi.button(this@CommunityActivity, "Trocar foto", R.drawable.ic_plus, true) { pick.launch("image/*") })
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                // openLogin opens the account screen and finishes this activity, so no error text
                // is shown.
                if (e is ApiError && e.status == 401) return@launch openLogin()
                status.text = e.message
            }
        }
    }

    private fun upload(uri: Uri) {
        status.text = "Enviando foto…"
        lifecycleScope.launch {
            try {
                val file = UploadPhotoDecodeCoroutine(this@CommunityActivity, uri)()
                // finally deletes the temporary file whether the upload returns or throws.
                val r = try { api.upload("profile/avatar", file) } finally { file.delete() }
                status.text = r.optString("message")
                // The address in the response replaces the photo shown, when the profile view
                // exists.
                avatar?.let { Glide.with(this@CommunityActivity).load(r.optString("avatar")).circleCrop().into(it) }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                status.text = e.message ?: "Não foi possível enviar a foto."
            }
        }
    }
}
