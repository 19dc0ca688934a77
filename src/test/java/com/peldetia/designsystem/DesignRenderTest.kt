/*
 * Renders the shared component previews and the mascot inside MainActivity, using Robolectric's
 * native graphics, and writes the screen to target/design.png. The previews are found by
 * reflection as the @PeldetiaComponentPreviews functions of StatusCardKt and are called directly
 * inside one Column, followed by the mascot. The clock is then stepped, the decor view is drawn
 * into a bitmap, and two preview texts are checked.
 */
package com.peldetia.designsystem

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.unit.dp
import com.peldetia.app.MainActivity
import com.peldetia.designsystem.components.PeldetiaComponentPreviews
import com.peldetia.designsystem.components.PeldetiaMascot
import com.peldetia.designsystem.components.PeldetiaMascotState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DesignRenderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The shared components' previews and the mascot are drawn into target/design.png.
    @Test fun theComponentPreviewsAndTheMascotRender() {
        // StatusCardKt is the JVM class Kotlin generates for the top-level functions of
        // StatusCard.kt.
        val previews = Class.forName("com.peldetia.designsystem.components.StatusCardKt").declaredMethods
            .filter { it.isAnnotationPresent(PeldetiaComponentPreviews::class.java) }
            .onEach { it.isAccessible = true }
        // The count check fails if a preview is added to or removed from that file.
        assertEquals(2, previews.size)
        rule.activity.setContent {
            Column(Modifier.background(Color.White)) {
                val composer = currentComposer
                // Called as static methods with the current composer and a zero flags argument,
                // with no other arguments.
                previews.forEach { it.invoke(null, composer, 0) }
                PeldetiaMascot(PeldetiaMascotState.Neutral, Modifier.size(160.dp))
            }
        }
        // The mascot moves forever, so the clock is stepped by hand.
        rule.mainClock.autoAdvance = false
        // Advances one second of frames so the content is composed and laid out before it is
        // drawn.
        rule.mainClock.advanceTimeBy(1_000)
        // Runs posted main-looper work so the window has its size before the bitmap is sized from
        // it.
        ShadowLooper.idleMainLooper()
        val view = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        File("target/design.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // These are the texts the two previews are expected to show.
        rule.onNodeWithText("Waiting for chain").assertExists()
        rule.onNodeWithText("Confirmed").assertExists()
    }
}
