/*
 * Calls Push.ask(false) and ignores its result.
 */
package com.renvoro.app

internal class StartConfiguredNotificationCoroutine {
    suspend operator fun invoke() {
        Push.ask(false)
    }
}
