package app.being.assistant

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Minimal stand-in for androidx.compose.ui:ui-test's createAndroidComposeRule (ui-test is not
 * resolvable from this Maven Central). Use as `@get:Rule val compose = ComposeProbe()`.
 *  - learns about every Compose root (activity content, dialogs, bottom sheets) through
 *    ViewRootForTest.onViewCreatedCallback, like ui-test;
 *  - reads the merged semantics tree, performs semantic actions, injects real MotionEvents;
 *  - destroys the activities it launched and drains the main looper after each test. Without that,
 *    a Compose frame still pending when Robolectric resets the looper leaves Compose's
 *    AndroidUiDispatcher (one per sandbox main thread) waiting forever, and every later test in the
 *    same sandbox stops recomposing.
 */
@OptIn(ExperimentalComposeUiApi::class)
class ComposeProbe : ExternalResource() {
    private val allRoots = mutableListOf<ViewRootForTest>()
    private val controllers = mutableListOf<ActivityController<*>>()
    val roots: List<ViewRootForTest> get() = allRoots.filter { it.view.isAttachedToWindow }

    override fun before() {
        ViewRootForTest.onViewCreatedCallback = { allRoots += it }
        // The living light animates every frame while motion is on, and Robolectric's looper then never
        // runs idle: the tests' phone has animations off (reduced motion), so the light stands still.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    override fun after() {
        controllers.asReversed().forEach { c -> runCatching { c.pause().stop().destroy() } }
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        ViewRootForTest.onViewCreatedCallback = null
    }

    fun <A : Activity> launch(cls: Class<A>): A {
        val c = Robolectric.buildActivity(cls).setup()
        controllers += c
        idle()
        return c.get()
    }

    /** Launches [cls] with [intent] (e.g. a notification's intent or a launch extra). */
    fun <A : Activity> launch(cls: Class<A>, intent: android.content.Intent): A {
        val c = Robolectric.buildActivity(cls, intent).setup()
        controllers += c
        idle()
        return c.get()
    }

    /** [activity] goes to the background and comes back (e.g. from Android's settings). */
    fun leaveAndReturn(activity: Activity) {
        controllers.first { it.get() === activity }.pause().stop().restart().start().resume()
        idle()
    }

    /** Let Compose recompose, animate, lay out and draw (Robolectric PAUSED looper: frames are delayed tasks). */
    fun idle(frames: Int = 30) {
        repeat(frames) {
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        }
        roots.forEach { it.measureAndLayoutForTest() }
    }

    fun nodes(): List<SemanticsNode> = roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(): List<String> =
        nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(text: String): SemanticsNode =
        nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
        } ?: error("no node '$text'; texts = ${texts()}")

    /** Semantic click (the accessibility click action). */
    fun click(text: String) {
        val action = node(text).config[SemanticsActions.OnClick].action ?: error("'$text' has no click action")
        action()
        idle()
    }

    /** Real touch: DOWN/UP MotionEvents at the centre of the node, dispatched to its root view. */
    fun touch(text: String) {
        val n = node(text)
        val root = roots.first { r -> r.semanticsOwner.getAllSemanticsNodes(true).any { it.id == n.id } }
        val c = n.boundsInRoot.center
        val t = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, c.x, c.y, 0)
        val up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, c.x, c.y, 0)
        root.view.dispatchTouchEvent(down)
        idle(2)
        root.view.dispatchTouchEvent(up)
        down.recycle(); up.recycle()
        idle()
    }
}
