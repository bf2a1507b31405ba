package ca.draroto.rcvr.testing

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Small stand-in for androidx.compose.ui:ui-test-junit4, which Maven Central does not serve.
 * Same call shapes: createAndroidComposeRule<A>(), rule.activity, rule.onNodeWithText(..).performClick().
 * Finds nodes in the merged semantics trees of every Compose root (activity, dialogs, bottom sheets).
 */
class AndroidComposeRule<A : ComponentActivity>(private val type: Class<A>, private val autoStart: Boolean = true) : TestRule {
    private val roots = LinkedHashSet<ViewRootForTest>()
    private var controller: ActivityController<A>? = null
    lateinit var activity: A
        private set

    /** Starts the activity (done before the test unless autoStart is false). */
    fun start() {
        controller = Robolectric.buildActivity(type).setup()
        activity = controller!!.get()
        waitForIdle()
    }

    /** Ends the activity as the system would and starts a new one: what was saved must come back. */
    fun restart() {
        stop()
        start()
    }

    private fun stop() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        // Let pending frames finish: without this, Compose never recomposes in the next activity.
        waitForIdle()
        roots.clear()
    }

    /** Waits in real time (servers and the player's threads run on the wall clock) until condition holds. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not reached in $timeoutMs ms")
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        }
    }

    fun exists(text: String, substring: Boolean = false) = onNodeWithText(text, substring).count() > 0

    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            // Frames only when the test advances the clock: an endless animation cannot hang waitForIdle().
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            ViewRootForTest.onViewCreatedCallback = { roots += it }
            try {
                if (autoStart) start()
                base.evaluate()
            } finally {
                stop()
                ViewRootForTest.onViewCreatedCallback = null
            }
        }
    }

    /**
     * Runs main-looper work and ~2 s of frames (recomposition, sheet/dialog animations), then lays out
     * every root: Robolectric draws nothing, and Compose re-places moved nodes only when it draws.
     */
    fun waitForIdle() {
        repeat(120) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    fun onNodeWithText(text: String, substring: Boolean = false) = NodeInteraction(this, "text '$text'") { node ->
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))
        texts.any { if (substring) it.text.contains(text) else it.text == text }
    }

    fun onNodeWithContentDescription(label: String) = NodeInteraction(this, "description '$label'") {
        it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
    }

    fun onNodeWithTag(tag: String) = NodeInteraction(this, "tag '$tag'") {
        it.config.getOrNull(SemanticsProperties.TestTag) == tag
    }

    internal fun allNodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.filter { it.view.isAttachedToWindow }.forEach { walk(it.semanticsOwner.rootSemanticsNode) }
        return out
    }
}

class NodeInteraction(private val rule: AndroidComposeRule<*>, private val what: String, private val match: (SemanticsNode) -> Boolean) {
    fun fetch(): SemanticsNode {
        val found = rule.allNodes().filter(match)
        if (found.size != 1) throw AssertionError("expected exactly one node with $what, found ${found.size}")
        return found[0]
    }

    fun count() = rule.allNodes().count(match)

    fun assertExists() = apply { fetch() }

    fun assertDoesNotExist() = apply {
        if (rule.allNodes().any(match)) throw AssertionError("node with $what exists")
    }

    fun assertIsDisplayed() = apply {
        val n = fetch()
        val b = n.boundsInWindow
        if (!n.layoutInfo.isPlaced || b.width <= 0f || b.height <= 0f) throw AssertionError("node with $what is not displayed ($b)")
    }

    /** Replaces the text of a text field, as typing would. */
    fun performTextReplacement(text: String) = apply {
        val action = fetch().config.getOrNull(SemanticsActions.SetText)?.action
            ?: throw AssertionError("node with $what takes no text")
        action(AnnotatedString(text))
        rule.waitForIdle()
    }

    fun assertIsNotEnabled() = apply {
        if (!fetch().config.contains(SemanticsProperties.Disabled)) throw AssertionError("node with $what is enabled")
    }

    fun performClick() = apply {
        if (fetch().config.contains(SemanticsProperties.Disabled)) throw AssertionError("node with $what is disabled")
        val action = fetch().config.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("node with $what has no click action")
        action()
        rule.waitForIdle()
    }
}

inline fun <reified A : ComponentActivity> createAndroidComposeRule(autoStart: Boolean = true) = AndroidComposeRule(A::class.java, autoStart)
