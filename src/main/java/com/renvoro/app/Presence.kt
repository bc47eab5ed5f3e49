package com.renvoro.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Heartbeat de presença a cada minuto, só com o app em primeiro plano
 * (`STARTED`), que entrega ao [update] os contadores `active` e `unread`
 * devolvidos pelo servidor.
 *
 * Quando [requireSession] true: para e chama [onExpired] se não houver sessão.
 * Um 401 na chamada também chama [onExpired].
 *
 * [ready] adia o POST (checa de novo a cada segundo) até retornar true.
 */
fun AppCompatActivity.trackPresence(
    api: Api,
    onExpired: () -> Unit = {},
    requireSession: Boolean = false,
    ready: () -> Boolean = { true },
    update: (active: Int, unread: Int) -> Unit = { _, _ -> },
) {
    lifecycleScope.launch {
        repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (isActive) {
                if (!ready()) { delay(1_000); continue }
                if (requireSession && !api.session.loggedIn()) {
                    onExpired()
                    // Returning ends only this foreground round. The block runs again on the next
                    // STARTED, so onExpired fires again if there is still no session.
                    return@repeatOnLifecycle
                }
                try {
                    // Missing counters arrive as 0.
                    val r = api.call("presence", "POST")
                    update(r.optInt("active"), r.optInt("unread"))
                } catch (e: CancellationException) {
                    // Coroutine cancellation on leaving STARTED must propagate, not be swallowed
                    // by the generic catch.
                    throw e
                } catch (e: Exception) {
                    if (e is ApiError && e.status == 401) onExpired()
                }
                // This also runs after failures, so errors retry once a minute.
                delay(60_000)
            }
        }
    }
}
