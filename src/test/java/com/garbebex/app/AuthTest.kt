/*
 * Drives the sign-in screen against a running cabinet server. It types a key, presses the sign-in
 * button and checks the outcome for a known key, an unknown key and a stopped server. It also
 * checks the paste button and the lost-key link, which opens a tg: link when something answers it
 * and an https page otherwise.
 */
package com.garbebex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(JniTestRunner::class)
class AuthTest {
    private val cabinet = Cabinet()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The cabinet rule is outer, so its server is running before the activity starts.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(cabinet).around(compose)

    private fun signIn(key: String) {
        compose.onNode(hasSetTextAction()).performTextInput(key)
        compose.onNodeWithText("Войти").performClick()
    }


    @Test fun signInWithAccountKeyReachesMainScreen() {
        // The button stays disabled until a key is typed.
        compose.onNodeWithText("Войти").assertIsNotEnabled()
        signIn("tok-1")
        compose.waitForText("Подключить")
        assertEquals("tok-1", TokenStore.get(compose.activity))
    }

    @Test fun unknownKeyIsRefused() {
        signIn("nope")
        compose.waitForText("Ключ не найден. Проверьте и попробуйте снова")
    }

    @Test fun noServerSaysSo() {
        // Stops the server mid-test; the rule's own after() runs again later without harm because
        // it clears the server field.
        cabinet.after()
        signIn("tok-1")
        compose.waitForText("Нет связи с сервером. Попробуйте ещё раз")
    }

    @Test fun pasteFillsTheTrimmedKey() {
        val cm = compose.activity.getSystemService(ClipboardManager::class.java)!!
        // The clip has surrounding spaces and a newline, which must be trimmed for the field to
        // show exactly the key.
        cm.setPrimaryClip(ClipData.newPlainText("key", "  tok-1\n"))
        compose.onNodeWithText("Вставить").performClick()
        compose.onNodeWithText("tok-1").assertExists()
    }

    @Test fun lostKeyOpensTheBotInTelegramElseOnTheWeb() {
        val app = shadowOf(compose.activity)
        compose.onNodeWithText("Потеряли ключ?").performClick()
        assertEquals("tg", app.nextStartedActivity.data!!.scheme)

        // no Telegram app: only a browser answers
        shadowOf(compose.activity.application).checkActivities(true)
        // Only an https VIEW filter is registered, so the tg: intent no longer resolves and the
        // second click falls back to the web link.
        val browser = ComponentName("web.browser", "web.browser.Main")
        shadowOf(compose.activity.packageManager).apply {
            addActivityIfNotPresent(browser)
            addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
            })
        }
        compose.onNodeWithText("Потеряли ключ?").performClick()
        assertEquals("https://t.me/helpdesk_example_bot?start=recover", app.nextStartedActivity.data.toString())
    }
}
