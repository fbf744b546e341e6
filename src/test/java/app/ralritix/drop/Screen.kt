package app.ralritix.drop

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Reads and presses what Compose shows, the way a user finds it: by its text. */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
object Screen {
    /** Hands pending state writes to Compose, as its own test rule does, then runs the main looper and the next frames
     * (recomposition, then layout, which composes new lazy items). */
    fun idle() = repeat(4) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    }

    private fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    /** Nodes of the activity and, when one is open, of the newest dialog. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        idle()
        val windows = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        // Robolectric draws nothing by itself, so the layout pass that Compose runs while drawing
        // (and that composes new lazy items) is asked for here.
        return windows.flatMap(::roots).onEach { it.measureAndLayoutForTest() }
            .flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun shows(activity: Activity, text: String) = texts(activity).any { text in it }

    /** The switches in screen order: sharing, then shared network. */
    fun switches(activity: Activity) = nodes(activity).filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    fun toggle(activity: Activity, index: Int) {
        checkNotNull(switches(activity)[index].config.getOrNull(SemanticsActions.OnClick)?.action).invoke()
        idle()
    }

    /** Scrolls the page down until the text shows, as a user would. */
    fun scrollTo(activity: Activity, text: String) {
        repeat(50) {
            if (shows(activity, text)) return
            nodes(activity).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, 1500f)
        }
        error("No \"$text\" after scrolling")
    }

    /** Presses the nearest clickable element around the text (exact text first, newest window first). */
    fun click(activity: Activity, text: String) {
        val texts = { n: SemanticsNode -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        val all = nodes(activity)
        val matches = all.filter { n -> texts(n).any { it == text } }.ifEmpty {
            all.filter { n -> texts(n).any { text in it } || n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { text == it } }
        }
        check(matches.isNotEmpty()) { "No \"$text\" on screen: ${texts(activity)}" }
        val action = matches.asReversed().firstNotNullOfOrNull { match ->
            generateSequence(match) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }
        }
        checkNotNull(action) { "\"$text\" is not clickable" }.invoke()
        idle()
    }
}
