/*
 * The app's start here (README): MainActivity under Robolectric with the Supabase stand-in,
 * printing what the first screen shows and drawing it to build/screenshots/start.png. Not part
 * of the test run: `mvn test -Dtest=Start`.
 */
package com.dallalin.app

import com.dallalin.app.testutil.AppRun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val ui = AppRun.launch().ui
        ui.waitUntil("the first screen") { !ui.nodes().any { it.config.contains(androidx.compose.ui.semantics.SemanticsProperties.ProgressBarRangeInfo) } && ui.texts().isNotEmpty() }
        ui.idle(500)
        println("First screen: " + ui.texts().joinToString(" | "))
        val png = File("build/screenshots/start.png").absoluteFile
        ui.screenshot(png)
        println("Screenshot: $png")
    }
}
