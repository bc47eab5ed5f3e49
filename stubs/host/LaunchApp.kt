package com.renvoro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README: `mvn -B test -Dtest=LaunchApp`): Robolectric stands in for the
 * device and starts MainActivity from the manifest's launcher entry against the stand-in site of
 * stubs/ (config read from stubs/config.json), waits for the home or the blocking notice, prints the
 * texts on the screen and saves target/screen.png. Not one of the tests: surefire runs it only when
 * named.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        Stand.start(File("stubs/config.json"))
        val app = RuntimeEnvironment.getApplication()
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Stand.screen = Robolectric.buildActivity(MainActivity::class.java, start).setup().get()
        Stand.until { Stand.texts().takeIf { "Animes" in it || "Tentar novamente" in it } }
        // a moment for the images that Glide fetches from the stand-in
        repeat(40) { Stand.until { true }; Thread.sleep(100) }
        val view = Stand.screen!!.window.decorView
        println(Stand.texts().filter { it.isNotBlank() }.joinToString("\n", "---- screen ----\n", "\n----------------"))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/screen.png")
    }
}
