package com.peldetia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app as Android would (manifest, application, the launcher intent to MainActivity, or
 * the VIEW intent given by -Dpeldetia.uri) and saves the screen to target/screen.png. Run with
 * `mvn -q test -Dtest=StartApp [-Dpeldetia.uri=https://circle.example/join/<code>]
 * [-Dpeldetia.wait=<ms>]`; not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @Test fun start() {
        val uri = System.getProperty("peldetia.uri")
        val intent = if (uri.isNullOrBlank()) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        repeat(((System.getProperty("peldetia.wait") ?: "4000").toLong() / 100).toInt()) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        }
        ShadowLooper.idleMainLooper()
        val view = controller.get().window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${out.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
