package com.renvoro.stubs

import android.webkit.WebView
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the system WebView, registered in robolectric.properties over Robolectric's
 * ShadowWebView: its class loader holds the androidx.webkit glue of SupportLibReflectionUtil, and a
 * page given to loadUrl finishes loading at once (ShadowWebView's successful page load, so the
 * WebViewClient's onPageStarted and onPageFinished run). It renders and fetches nothing.
 */
@Implements(WebView::class)
class WebViewStandIn : ShadowWebView() {
    companion object {
        @JvmStatic
        @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader!!
    }

    @Implementation
    override fun loadUrl(url: String?) {
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }
}
