package com.renvoro.stubs

import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.mediarouter.app.MediaRouteButton
import androidx.mediarouter.media.MediaRouteDescriptor
import androidx.mediarouter.media.MediaRouteProvider
import androidx.mediarouter.media.MediaRouteProviderDescriptor
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import java.util.concurrent.TimeUnit
import sun.misc.Unsafe
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow

/*
 * Stand-in for Google Play services' Cast framework and a Chromecast TV, which these machines lack:
 * Robolectric shadows (robolectric.properties, with the framework's package instrumented) of the
 * members that the app calls, on instances made without the framework's constructors. The TV is a
 * media route, "TV da sala", that MediaRouter lists for the Cast category of the receiver id that
 * the manifest's options provider gives; choosing it starts a Cast session, unselecting it ends the
 * session. The TV plays nothing: it takes the media that is loaded and keeps its paused state.
 */

/** An instance of the instrumented [type] with its shadow, made without its constructor (which would reach Play services). */
private fun <T> inert(type: Class<T>): T {
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    return type.cast(unsafe.allocateInstance(type)).also { type.getDeclaredMethod("\$\$robo\$init").apply { isAccessible = true }.invoke(it) }
}

/** The TV: one remote route for the receiver's Cast category. */
private class StandInTv(context: Context, category: String) : MediaRouteProvider(context) {
    init {
        val route = MediaRouteDescriptor.Builder("tv", "TV da sala")
            .addControlFilter(IntentFilter().apply { addCategory(category) })
            .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
            .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV).build()
        descriptor = MediaRouteProviderDescriptor.Builder().addRoute(route).build()
    }

    override fun onCreateRouteController(routeId: String) = object : RouteController() {
        override fun onSelect() { CastContextStandIn.sessions()?.start() }
        override fun onUnselect(reason: Int) { CastContextStandIn.sessions()?.end() }
    }
}

@Implements(CastContext::class)
class CastContextStandIn {
    private lateinit var options: CastOptions
    private lateinit var sessions: SessionManager

    companion object {
        private var shared: CastContext? = null

        internal fun sessions() = shared?.let { Shadow.extract<SessionManagerStandIn>(Shadow.extract<CastContextStandIn>(it).sessions) }

        /** One Cast context for each Android that Robolectric starts (each test has its own application). */
        @JvmStatic
        @Implementation
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            if (sessions()?.context === app) return shared!!
            // MediaRouter keeps its router for the JVM, bound to the Android of the test that ended.
            MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
            val meta = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
            val provider = app.classLoader.loadClass(meta.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY))
                .getDeclaredConstructor().newInstance() as OptionsProvider
            return inert(CastContext::class.java).also { cast ->
                Shadow.extract<CastContextStandIn>(cast).run {
                    options = provider.getCastOptions(app)
                    sessions = inert(SessionManager::class.java).also { Shadow.extract<SessionManagerStandIn>(it).context = app }
                    MediaRouter.getInstance(app).addProvider(StandInTv(app, getMergedSelector().controlCategories.first()))
                }
                shared = cast
            }
        }
    }

    @Implementation
    fun getSessionManager() = sessions

    @Implementation
    fun getCastOptions() = options

    @Implementation
    fun getMergedSelector(): MediaRouteSelector = MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast(options.receiverApplicationId)).build()
}

@Implements(SessionManager::class)
class SessionManagerStandIn {
    internal lateinit var context: Context
    private val listeners = mutableListOf<SessionManagerListener<CastSession>>()
    private var session: CastSession? = null

    @Implementation
    fun <T : Session> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        @Suppress("UNCHECKED_CAST")
        listeners += listener as SessionManagerListener<CastSession>
    }

    @Implementation
    fun <T : Session> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        listeners.remove(listener as SessionManagerListener<*>)
    }

    @Implementation
    fun getCurrentCastSession() = session

    /** Stops casting as the framework does: the TV's route is unselected, which ends the session. */
    @Implementation
    fun endCurrentSession(stopCasting: Boolean) = MediaRouter.getInstance(context).unselect(MediaRouter.UNSELECT_REASON_STOPPED)

    internal fun start() {
        val started = inert(CastSession::class.java)
        Shadow.extract<CastSessionStandIn>(started).media = inert(RemoteMediaClient::class.java)
        listeners.toList().forEach { it.onSessionStarting(started) }
        session = started
        listeners.toList().forEach { it.onSessionStarted(started, "tv-${System.nanoTime()}") }
    }

    internal fun end() {
        val ended = session ?: return
        listeners.toList().forEach { it.onSessionEnding(ended) }
        session = null
        listeners.toList().forEach { it.onSessionEnded(ended, 0) }
    }
}

@Implements(Session::class)
open class SessionStandIn {
    @RealObject
    private lateinit var session: Session

    /** Connected while it is the session that the TV runs. */
    @Implementation
    fun isConnected() = CastContextStandIn.sessions()?.getCurrentCastSession() === session
}

@Implements(CastSession::class)
class CastSessionStandIn : SessionStandIn() {
    internal var media: RemoteMediaClient? = null

    @Implementation
    fun getRemoteMediaClient() = media
}

/** The TV's player: it takes what is loaded and keeps its paused state. */
@Implements(RemoteMediaClient::class)
class RemoteMediaClientStandIn {
    private var loaded = false
    private var paused = false

    @Implementation
    fun load(request: MediaLoadRequestData): PendingResult<RemoteMediaClient.MediaChannelResult> {
        loaded = request.mediaInfo != null
        paused = request.autoplay == false
        return answer(if (loaded) Status.RESULT_SUCCESS else Status(2100))
    }

    @Implementation
    fun isPaused() = loaded && paused

    @Implementation
    fun play() = answer(Status.RESULT_SUCCESS).also { paused = false }

    @Implementation
    fun pause() = answer(Status.RESULT_SUCCESS).also { paused = true }

    /** A result that the TV gives on the main thread, as the framework does. */
    private fun answer(status: Status) = object : PendingResult<RemoteMediaClient.MediaChannelResult>() {
        val result = object : RemoteMediaClient.MediaChannelResult {
            override fun getStatus() = status
            override fun getCustomData() = null
            override fun getMediaError() = null
        }
        override fun await() = result
        override fun await(time: Long, unit: TimeUnit) = result
        override fun cancel() = Unit
        override fun isCanceled() = false
        override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>) {
            Handler(Looper.getMainLooper()).post { callback.onResult(result) }
        }
        override fun setResultCallback(callback: ResultCallback<in RemoteMediaClient.MediaChannelResult>, time: Long, unit: TimeUnit) =
            setResultCallback(callback)
    }
}

@Implements(CastButtonFactory::class)
class CastButtonFactoryStandIn {
    companion object {
        /** The route button lists the routes of the receiver's Cast category, as the framework's does. */
        @JvmStatic
        @Implementation
        fun setUpMediaRouteButton(context: Context, button: MediaRouteButton) {
            button.routeSelector = CastContext.getSharedInstance(context).mergedSelector!!
        }
    }
}
