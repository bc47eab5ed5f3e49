package com.renvoro.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.renvoro.stubs.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Test helper: the stand-in of stubs/ (started once for the JVM), waiting and finding views. */
object Stand {
    private val config = File("target/stub/config.json")

    /** Starts the stand-in on a copy of stubs/config.json (or on [path]) unless one answers already. */
    fun start(path: File = config) {
        AndroidKeyStoreStub.install()
        if (!up()) {
            File("target/stub").mkdirs()
            if (path == config) config.writeText(File("stubs/config.json").readText())
            val process = ProcessBuilder("python3", "stubs/server.py", "target/stub", path.path)
                .redirectErrorStream(true).redirectOutput(File("target/stub/server.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            repeat(150) { if (up()) return RemoteAppConfig.retry(); Thread.sleep(100) }
            error("the stand-in did not start")
        }
        RemoteAppConfig.retry()
    }

    private fun up() = try { Socket("127.0.0.1", 443).close(); true } catch (_: IOException) { false }

    /** Changes the copy of the remote config that the tests' stand-in reads; null puts it back and applies it. */
    fun config(change: ((JSONObject) -> Unit)?) {
        val json = JSONObject(File("stubs/config.json").readText())
        change?.invoke(json)
        config.writeText(json.toString())
        if (change == null) runBlocking { RemoteAppConfig.retry(); RemoteAppConfig.refresh(RuntimeEnvironment.getApplication()) }
    }

    /** Runs the main looper, its clock kept in step with the real one, until [check] gives a value (15 s at most). */
    fun <T> until(check: () -> T?): T {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            check()?.let { return it }
            if (System.currentTimeMillis() > end) error("timed out; screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    var screen: Activity? = null

    /** Starts [type] with [intent] as the system does and makes it the screen that the helpers read. */
    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(RuntimeEnvironment.getApplication(), type)).setup().get().also { screen = it }

    /** Opens the activity that [from] started last, as the system would. */
    fun next(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity
        return open(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    /** A new account on the stand-in, logged in on this install; gives its e-mail. */
    fun account(password: String = "segredo1"): String {
        val email = "u${System.nanoTime()}@renvoro.test"
        val api = Api(RuntimeEnvironment.getApplication())
        runBlocking {
            val r = api.call("register", "POST", JSONObject().put("name", "Teste").put("email", email).put("password", password))
            api.session.put("token", r.getString("token"))
        }
        return email
    }

    fun views(root: View? = screen?.window?.decorView): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOfNotNull(root)

    fun texts(root: View? = screen?.window?.decorView) =
        views(root).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /** The shown view described as [text], or else the first that shows it. */
    fun find(text: String, root: View? = screen?.window?.decorView): View? = views(root).filter { it.isShown }.let { shown ->
        shown.firstOrNull { it.contentDescription?.toString() == text } ?: shown.firstOrNull { (it as? TextView)?.text?.toString() == text }
    }

    /** Waits for a shown view with this text or description, in the dialog on top or else on the screen, and clicks it (or its clickable parent, or its list row). */
    fun click(text: String) {
        var view: View? = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(text, it.window!!.decorView) } ?: find(text) }
        while (view != null && !view.isClickable && view.parent !is AdapterView<*>) view = view.parent as? View
        val list = view!!.parent as? AdapterView<*>
        if (!view.isClickable && list != null) list.performItemClick(view, list.getPositionForView(view), 0) else view.performClick()
    }

    fun waitText(text: String) = until { texts().firstOrNull { it.contains(text) } }
}
