package com.renvoro.app

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor

/**
 * Encaminha o WebView do sistema pelo túnel local, que resolve os nomes com o
 * DNS da app.
 */
object WebDnsBridge {
    private val tunnel by lazy { WebDnsTunnel(AppNetwork.dns) }

    fun prepare(ready: () -> Unit, failed: () -> Unit) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            failed(); return
        }
        try {
            val config = ProxyConfig.Builder()
                .addProxyRule("127.0.0.1:${tunnel.port}")
                .removeImplicitRules()
                .build()
            ProxyController.getInstance()
                .setProxyOverride(config, Executor { it.run() }, Runnable { ready() })
        } catch (_: Exception) {
            failed()
        }
    }
}
