package com.renvoro.app

data class AppRelease(
    val latest: Int = 0,
    val minimum: Int = 1,
    val force: Boolean = false,
    val apk: String = "",
    val message: String = "Uma nova versão está disponível. Atualize para continuar.",
) {
    val required get() = apk.isNotBlank() && ConfigRules.needsUpdate(RemoteAppConfig.VERSION_CODE, latest, minimum, force)
    /**
     * Needs an APK URL and a latest code above the installed one (3); for example, latest 4 makes this true.
     */
    val available get() = apk.isNotBlank() && RemoteAppConfig.VERSION_CODE < latest
}
