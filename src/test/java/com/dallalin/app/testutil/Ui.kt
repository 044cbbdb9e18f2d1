/*
 * Drives the app's Compose UI under Robolectric without androidx's ui-test (not served here):
 * reads the semantics tree of the activity's compose view (and of a dialog showing over it), performs its semantics actions (click,
 * set text), and advances the paused main looper while the app's background work (HTTP calls to
 * the Supabase stand-in) runs, until a condition holds.
 */
package com.dallalin.app.testutil

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

class Ui(private val activity: Activity) {

    private fun root(view: View = activity.window.decorView): ViewRootForTest? = when (view) {
        is ViewRootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { root(view.getChildAt(it)) }
        else -> null
    }

    /** The activity's compose view, then those of any dialog showing over it. */
    private fun roots() = (listOf(activity.window) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window })
        .mapNotNull { root(it.decorView) }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.strings(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text))

    /** Every text and content description on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { it.strings() }.filter { it.isNotBlank() }

    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** The number on the header bell's badge, if any (the badge follows the bell in the tree). */
    fun badge() = texts().let { it.getOrNull(it.indexOf("Notificaciones") + 1) }?.toIntOrNull()

    private fun find(text: String): SemanticsNode =
        nodes().lastOrNull { n -> n.strings().any { it == text } }
            ?: nodes().lastOrNull { n -> n.strings().any { it.contains(text) } }
            ?: error("No node with \"$text\" among ${texts()}")

    /** Clicks the node showing [text], or the nearest clickable ancestor of it. */
    fun click(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        requireNotNull(n?.config?.getOrNull(SemanticsActions.OnClick)?.action) { "\"$text\" is not clickable" }()
        idle()
    }

    /** Types into the text field labelled (or showing) [label]. */
    fun type(label: String, value: String) {
        var n: SemanticsNode? = find(label)
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        requireNotNull(n?.config?.getOrNull(SemanticsActions.SetText)?.action) { "\"$label\" is no text field" }(AnnotatedString(value))
        idle()
    }

    /** Scrolls the innermost vertically scrollable container on screen by [px] (down when positive). */
    fun scroll(px: Float = 200f) {
        val n = nodes().lastOrNull { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }
            ?: error("Nothing scrollable among ${texts()}")
        requireNotNull(n.config.getOrNull(SemanticsActions.ScrollBy)?.action) { "No scroll action" }(0f, px)
        idle()
    }

    /** Scrolls down step by step until [text] is on screen. */
    fun scrollTo(text: String) = waitUntil("\"$text\" while scrolling") { has(text) || run { scroll(); false } }

    /** Lets the main looper run for [ms] of clock time, frame by frame. */
    fun idle(ms: Long = 100) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            looper.idleFor(Duration.ofMillis(16))
            // Robolectric draws nothing, and a lazy list composes its items only when measured.
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    /** Advances the UI while real background work runs, until [condition] holds. */
    fun waitUntil(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what; screen: ${texts()}" }
            idle(50)
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, timeoutMs: Long = 15_000) = waitUntil("\"$text\"", timeoutMs) { has(text) }

    /** Draws the window into a PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
