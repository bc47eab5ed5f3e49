package org.chromium.support_lib_glue

import java.lang.reflect.InvocationHandler
import java.util.concurrent.Executor
import org.chromium.support_lib_boundary.util.Features

/**
 * Stand-in for the system WebView's androidx.webkit glue, which Robolectric's WebView has not:
 * androidx.webkit loads this class by name through WebView.getWebViewClassLoader() (answered by
 * com.renvoro.stubs.WebViewStandIn) and talks to the invocation handlers it gives. It reports
 * PROXY_OVERRIDE and takes setProxyOverride / clearProxyOverride, running the listener on the given
 * executor; there is no network stack behind it, so the rules only reach this stand-in.
 */
object SupportLibReflectionUtil {
    @JvmStatic
    fun createWebViewProviderFactory() = InvocationHandler { _, method, _ ->
        when (method.name) {
            "getSupportedFeatures" -> arrayOf(Features.PROXY_OVERRIDE)
            "getProxyController" -> InvocationHandler { _, call, args ->
                if (call.name == "setProxyOverride" || call.name == "clearProxyOverride") {
                    (args.first { it is Executor } as Executor).execute(args.first { it is Runnable } as Runnable)
                }
                null
            }
            else -> null
        }
    }
}
