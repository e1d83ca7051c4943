package com.belsatra.stevesgames

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.hypot

/**
 * Starts the app as a program under Robolectric (not a test: `mvn test` alone does not pick it).
 *   mvn -q test -Dtest=AppRunner [-Dopen=GAME_ID] [-Dcmds="COMMAND;COMMAND;…"] [-Dqualifiers=w411dp-h914dp]
 * Commands: print · click:TEXT · type:LABEL=TEXT · swipe:up|down|left|right[@TEXT] · tap:X,Y · drag:X1,Y1,X2,Y2 ·
 * wait:MS · back · png:FILE (png draws the top window: the open dialog if there is one, else the screen; tap and
 * drag touch that window at the pixels of its png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers")?.takeIf { it.isNotBlank() } ?: "w411dp-h914dp")
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("open")?.takeIf { it.isNotBlank() }?.let { intent.putExtra("open", it) }
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Time passes only as a person would take it: a third of a second after each command, and wait:MS.
        // (Left to advance by itself, the clock would run a game's frame loop to its end.)
        compose.waitForIdle()
        compose.mainClock.autoAdvance = false
        val cmds = System.getProperty("cmds")?.takeIf { it.isNotBlank() } ?: "print"
        for (cmd in cmds.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val name = cmd.substringBefore(':')
            val arg = cmd.substringAfter(':', "")
            println("> $cmd")
            when (name) {
                "print" -> compose.onAllNodes(isRoot(), true).fetchSemanticsNodes().forEach { root ->
                    println("--- window")
                    texts(root).forEach { println(it) }
                }
                "click" -> find(arg).performTouchInput { click() }
                "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))[0]
                    .performTextReplacement(arg.substringAfter('='))
                "swipe" -> {
                    val target = if ('@' in arg) find(arg.substringAfter('@')) else compose.onAllNodes(isRoot())[0]
                    target.performTouchInput {
                        when (arg.substringBefore('@')) { "up" -> swipeUp(); "down" -> swipeDown(); "left" -> swipeLeft(); else -> swipeRight() }
                    }
                }
                "tap", "drag" -> touch(arg.split(',').map { it.trim().toFloat() })
                "wait" -> pass(arg.toLong())
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "png" -> png(File(arg))
                else -> println("unknown command: $cmd")
            }
            pass(320)
        }
    }

    /** App time and real time pass together, in steps, so that network replies can arrive. */
    private fun pass(ms: Long) = repeat((ms / 16).toInt().coerceAtLeast(1)) {
        compose.mainClock.advanceTimeBy(16)
        shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
        Thread.sleep(16)
    }

    /**
     * The first clickable node showing exactly TEXT, else any showing it, else the same for a part of a text:
     * in the open dialog first, then anywhere.
     */
    private fun find(text: String): SemanticsNodeInteraction {
        val tries = listOf(hasAnyAncestor(isDialog()), SemanticsMatcher("anywhere") { true }).flatMap { within ->
            listOf(false, true).flatMap { substring ->
                listOf(hasText(text, substring) and hasClickAction() and within to false, hasText(text, substring) and within to true)
            }
        }
        for ((matcher, unmerged) in tries) {
            val nodes = compose.onAllNodes(matcher, unmerged)
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes[0]
        }
        return compose.onAllNodes(hasText(text, substring = true), true)[0]
    }

    private fun texts(node: SemanticsNode): List<String> {
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" })
        return own.filter { it.isNotBlank() } + node.children.flatMap { texts(it) }
    }

    /** A finger on the top window at pixels of its png: a tap at X,Y, or a drag from X1,Y1 to X2,Y2 in 8-pixel moves. */
    private fun touch(at: List<Float>) {
        val view = topWindow()
        val (x1, y1) = at
        val (x2, y2) = at.drop(2).ifEmpty { at }
        val moves = (hypot(x2 - x1, y2 - y1) / 8).toInt().coerceAtLeast(1)
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, i: Int) = MotionEvent.obtain(down, down + 8L * i, action, x1 + (x2 - x1) * i / moves, y1 + (y2 - y1) * i / moves, 0).let {
            it.source = InputDevice.SOURCE_TOUCHSCREEN
            view.dispatchTouchEvent(it)
            it.recycle()
        }
        send(MotionEvent.ACTION_DOWN, 0)
        if (at.size > 2) for (i in 1..moves) send(MotionEvent.ACTION_MOVE, i)
        send(MotionEvent.ACTION_UP, moves)
    }

    /** The last window added: the open dialog if there is one, else the screen. */
    private fun topWindow(): View {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).last()
    }

    private fun png(file: File) {
        val view = topWindow()
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath} (${bitmap.width}×${bitmap.height})")
    }
}
