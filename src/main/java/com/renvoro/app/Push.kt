package com.renvoro.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.onesignal.OneSignal
import com.onesignal.notifications.INotificationClickEvent
import com.onesignal.notifications.INotificationClickListener

/**
 * Push nativo via OneSignal. O app ID chega em runtime por [configure] e fica
 * guardado nas prefs; sem um app ID válido o push fica inerte.
 */
object Push {

    private const val PREFS = "animes-push"

    /**
     * Read from UI, coroutine and SDK callback threads without a lock.
     */
    @Volatile private var started = false

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** App ID no formato UUID (maiúsculas ou minúsculas). */
    fun validAppId(id: String?): Boolean =
        id != null && Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}""").matches(id)

    /**
     * Persiste o appId e inicia. `appId` null mantém o persistido;
     * `appId` inválido apaga o persistido.
     */
    fun configure(context: Context, appId: String?) {
        val app = context.applicationContext
        // A null appId skips both branches, so start() falls back to the stored value.
        if (validAppId(appId)) {
            prefs(app).edit().putString("app_id", appId).apply()
        } else if (appId != null) {
            prefs(app).edit().remove("app_id").apply()
        }
        start(app)
    }

    /** Init idempotente: sem app ID válido guardado, não faz nada. */
    fun start(context: Context) {
        if (started) return
        // The stored value is validated again, so an invalid entry behaves like no entry.
        val appId = prefs(context).getString("app_id", null)?.takeIf { validAppId(it) } ?: return
        try {
            OneSignal.initWithContext(context.applicationContext, appId)
            started = true
            // Toque num push: abre dentro do app.
            OneSignal.Notifications.addClickListener(object : INotificationClickListener {
                override fun onClick(event: INotificationClickEvent) {
                    val data = event.notification.additionalData
                    val url = data?.optString("url") ?: ""
                    // NEW_TASK is required to start an activity from the application context.
                    // CLEAR_TOP reuses an existing MainActivity.
                    val intent = Intent(context.applicationContext, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    // optInt yields 0 for a missing key, so 0 means absent. The checks below go in
                    // order: the anime action first, then the episode, then the site URL.
                    val epId = data?.optInt("episode_id") ?: 0
                    val animeId = data?.optInt("anime_id") ?: 0
                    val actionId = event.result.actionId
                    when {
                        // Ação "anime" → a página do anime.
                        actionId == "anime" && animeId > 0 -> intent.putExtra("open_anime", animeId)
                        // Push com episódio → a página do episódio.
                        epId > 0 -> intent.putExtra("open_episode", epId)
                        // URL do próprio site → abre a página.
                        SiteLinks.isSitePage(url) -> intent.putExtra("open_url", url)
                    }
                    // Runs even when no extra matched, so the tap still opens the app.
                    context.applicationContext.startActivity(intent)
                }
            })
            // Conta já vinculada antes: revincula.
            prefs(context).getString("member", null)?.let { OneSignal.login(it) }
        } catch (ignored: Throwable) {
            // Falha no SDK: push fica inerte sem derrubar o app, e `started`
            // volta a false pra permitir nova tentativa.
            started = false
        }
    }

    val ready: Boolean get() = started

    /** Vincula o ID do site a este aparelho. Guarda pra reaplicar no boot seguinte. */
    fun login(context: Context, pushId: String?) {
        // Only lowercase hex IDs of 16 to 64 characters are accepted. Anything else leaves the
        // stored member untouched.
        if (pushId.isNullOrBlank() || !Regex("[a-f0-9]{16,64}").matches(pushId)) return
        // Stored even before start, so start() binds it once the SDK is up.
        prefs(context).edit().putString("member", pushId).apply()
        if (started) try { OneSignal.login(pushId) } catch (_: Throwable) {}
    }

    fun logout(context: Context) {
        // Cleared so the next start() does not bind this account again.
        prefs(context).edit().remove("member").apply()
        if (started) try { OneSignal.logout() } catch (_: Throwable) {}
    }

    /** Permissão efetiva do OneSignal; false se o push não foi iniciado. */
    fun enabled(): Boolean =
        started && try { OneSignal.Notifications.permission } catch (_: Throwable) { false }

    /** Prompt nativo do Android via OneSignal; false se o push não foi iniciado ou falhar. */
    suspend fun ask(fallbackToSettings: Boolean): Boolean =
        started && try { OneSignal.Notifications.requestPermission(fallbackToSettings) } catch (_: Throwable) { false }

    /** Pedido do sistema na primeira abertura: uma única vez, com push
     *  iniciado e sem permissão concedida. */
    fun shouldAskOnFirstOpen(context: Context): Boolean {
        // The flag is not set on this path, so the prompt remains available once push starts.
        if (!started || enabled()) return false
        val p = prefs(context)
        if (p.getBoolean("first_open_asked", false)) return false
        // Set before returning true, so a dismissed prompt is never shown again.
        p.edit().putBoolean("first_open_asked", true).apply()
        return true
    }

    /** Oferta in-app: uma única vez, com push iniciado e sem permissão concedida. */
    fun shouldOffer(activity: Activity): Boolean {
        if (!started || enabled()) return false
        val p = prefs(activity)
        if (p.getBoolean("offered", false)) return false
        p.edit().putBoolean("offered", true).apply()
        return true
    }
}
