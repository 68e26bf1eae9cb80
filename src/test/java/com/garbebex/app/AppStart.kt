/*
 * Runs the app once under Robolectric with native graphics, signs in with a seeded account key and
 * prints what each screen shows. show() waits for idle and prints every text in the semantics
 * tree. start() types the key, waits for the main screen, then draws the window into a bitmap and
 * writes it as a lossless PNG. The RuleChain starts the cabinet server before the activity rule,
 * so the sign-in request has a server to reach.
 */
package com.garbebex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** The README's start (not part of the test run): the app in its Robolectric host, signed in
 *  against the cabinet stand-in; the screen goes to target/start.png, its texts to the console. */
@RunWith(JniTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Cabinet is the outer rule, so its server is up before the activity launches and stops only
     * after it closes; its account key is the one typed in start().
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(Cabinet(listOf(Cabinet.account("demo-key", "demo")))).around(compose)

    private fun show(title: String) {
        compose.waitForIdle()
        println("== $title")
        // Walks the unmerged tree from every root, because popups and dialogs get roots of their
        // own, so each text node is printed once on its own line.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
    }

    @Test fun start() {
        show("sign-in screen")
        compose.onNode(hasSetTextAction()).performTextInput("demo-key")
        compose.onNodeWithText("Войти").performClick()
        compose.waitForText("Подключить")
        show("main screen")
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The drawing runs on the UI thread, into a bitmap sized to the decor view's current width
        // and height.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved to target/start.png")
    }
}
