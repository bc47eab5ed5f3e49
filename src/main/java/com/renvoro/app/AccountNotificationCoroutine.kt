/*
 * Calls Push.ask(true), shows a toast only when it returns true, then always calls account() on
 * the activity.
 */
package com.renvoro.app

internal class AccountNotificationCoroutine(private val activity: MainActivity) {
    suspend operator fun invoke() {
        if (Push.ask(true)) activity.toast("Avisos ativados.")
        activity.account()
    }
}
