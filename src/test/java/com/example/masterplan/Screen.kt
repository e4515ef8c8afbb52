package com.example.masterplan

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import android.os.Looper
import java.time.Duration
import java.io.File

/** Reads and drives what an activity shows, as a person would: texts, clicks, the account chooser. */
class Screen(private val activity: Activity) {
    init {
        // FileProvider keeps its roots per authority for the process; each test has another cache dir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    /** Runs the main looper while the app's background work (Room, HTTP) finishes. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        // With a paused Choreographer (spinners animate forever) frames come only as the clock moves.
        val step = { if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) else ShadowLooper.idleMainLooper() }
        do { step(); Thread.sleep(50) } while (System.currentTimeMillis() < end)
        step()
    }

    fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walkSemantics(n: SemanticsNode) { out += n; n.children.forEach(::walkSemantics) }
        fun walk(v: View) {
            if (v is ViewRootForTest) walkSemantics(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Dialogs have windows of their own.
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.map { windows.getRootView(it) }.filter { it !== activity.window.decorView }.forEach(::walk)
        return out
    }

    fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { " [$it]" } ?: "")

    fun texts(): List<String> = nodes().map { it.label().trim() }.filter { it.isNotEmpty() }

    /** Clicks the nearest clickable node around the first node whose text or description contains [text]. */
    fun click(text: String) {
        var node: SemanticsNode? = nodes().firstOrNull { it.label().contains(text) }
            ?: error("no \"$text\" on the screen: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        checkNotNull(node) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        settle(300)
    }

    /** Types [value] into the text field around the first node whose text contains [label]. */
    fun type(label: String, value: String) {
        var node: SemanticsNode? = nodes().firstOrNull { it.label().contains(label) } ?: error("no \"$label\" on the screen: ${texts()}")
        while (node != null && node.config.getOrNull(SemanticsActions.SetText) == null) node = node.parent
        checkNotNull(node) { "\"$label\" is not a text field" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(300)
    }

    /** Answers the pending account chooser (Google sign-in) with [email], or cancels it when null. */
    fun answerSignIn(email: String?) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no sign-in request")
        val data = Intent().apply { if (email != null) putExtra(AccountManager.KEY_ACCOUNT_NAME, email) }
        shadowOf(activity).receiveResult(request.intent, if (email != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
        settle()
    }

    fun shot(file: File) {
        val root = activity.window.decorView
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // PixelCopy renders the window, Compose's render nodes included, which a software Canvas can't.
        // Only a copy draws the window here, and the cards' animateItem fades start at that draw: copy
        // again once they end.
        val copy = { PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper())) }
        copy()
        settle()
        copy()
        file.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
