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
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert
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
        // Compose runs effects on a dispatcher with no clock of its own: their delay() (the wake-up's
        // timers) would wait in real time on kotlinx's DefaultExecutor while the looper's clock stands
        // still. Main's clock, the looper's, times them instead (kotlinx reads this once, at the first delay).
        System.setProperty("kotlinx.coroutines.main.delay", "true")
        // A phone has one Application; Robolectric makes one per test, but androidx keeps the first in a
        // static factory and would hand it to every later view model (with that test's prefs): forget it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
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

    /** The user leaves [activity] for good (back out of the app): it is destroyed. */
    fun finish(activity: Activity) {
        controllers.first { it.get() === activity }.also { controllers.remove(it) }.pause().stop().destroy()
        idle()
    }

    /** Types [text] into the field described as [field] (else the last field on screen), as a keyboard
     *  does; [send] then presses the keyboard's action key (send / done). */
    fun type(text: String, field: String? = null, send: Boolean = false) {
        fun target() = nodes().last { n -> SemanticsActions.SetText in n.config &&
            (field == null || field in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) }
        target().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
        if (send) { target().config[SemanticsActions.OnImeAction].action!!(); idle() }
    }

    /** The user scrolls the list on screen (the LazyColumn) down to its newest item. */
    fun scrollToEnd() {
        nodes().first { SemanticsActions.ScrollToIndex in it.config }.config[SemanticsActions.ScrollBy].action!!(0f, 1e6f)
        idle()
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

    /** The main looper's clock moves on [seconds], then Compose settles. */
    fun later(seconds: Long = 3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); idle() }

    /** The chat's newest lines: scrolled to its end. */
    fun newest(): List<String> { scrollToEnd(); return texts() }

    /** Frames and real time pass (about 16 s on the looper's clock) until [ok] holds: work off the main thread gets its turn. */
    fun until(what: String, ok: () -> Boolean) {
        repeat(1000) { if (ok()) return; idle(1); Thread.sleep(15) }
        Assert.fail("never: $what; texts=${texts()}")
    }

    fun nodes(): List<SemanticsNode> = roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    fun texts(): List<String> =
        nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun node(text: String): SemanticsNode =
        nodes().firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }
        } ?: error("no node '$text'; texts = ${texts()}")

    /** Texts of the top window only: the sheet or dialog the user sees over the screen. */
    fun topTexts(): List<String> = roots.last().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Semantic click on [text] in the top window (where the user's finger lands first). */
    fun clickOnTop(text: String) {
        val n = roots.last().semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
            ?: error("no '$text' on top; top texts = ${topTexts()}")
        n.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Scrolls the list on screen item by item from its top, as a thumb would, until [text] shows. */
    fun scrollTo(text: String) {
        val list = nodes().firstOrNull { SemanticsActions.ScrollToIndex in it.config }
        for (i in 0 until 500) {
            if (runCatching { node(text) }.isSuccess) return
            // Past the last item the action refuses the index.
            if (list == null || runCatching { list.config[SemanticsActions.ScrollToIndex].action!!(i) }.isFailure) break
            idle(3)
        }
        node(text)
    }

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
