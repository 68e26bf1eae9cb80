/*
 * Drives registration from the sign-in screen against a cabinet server. A free nickname gets a key
 * screen and then the main screen, and a taken one is refused. A device whose trial is already
 * spent is sent to the cabinet instead.
 */
package com.garbebex.app

import android.provider.Settings
import android.view.WindowManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(JniTestRunner::class)
class OnboardingTest {
    private val cabinet = Cabinet()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(cabinet).around(compose)

    private fun register(nick: String) {
        // The first click opens the registration form; the second, after typing, submits it.
        compose.onNodeWithText("Зарегистрироваться").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(nick)
        compose.onNodeWithText("Зарегистрироваться").performClick()
    }


    @Test fun freeNicknameGetsAKeyThenTheMainScreen() {
        register("bob_1")
        compose.waitForText("Ваш ключ доступа")
        val token = TokenStore.get(compose.activity)!!
        compose.onNodeWithText(token).assertExists()
        val flags = compose.activity.window.attributes.flags
        // The key screen sets FLAG_SECURE while the key is on screen.
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        compose.onNodeWithText("Нужна подписка").assertDoesNotExist()
        compose.onNodeWithText("Продолжить").performClick()
        compose.waitForText("Подключить")
    }

    @Test fun takenNicknameIsRefused() {
        register("alice")
        compose.waitForText("Ник занят — выберите другой")
    }

    @Test fun deviceThatHadATrialGetsTheSubscriptionPrompt() {
        val cr = compose.activity.contentResolver
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "device-1")
        // The hex SHA-256 of ANDROID_ID is the device id the app registers with, so registering
        // "first" here spends the trial before the UI registers "second".
        val hash = MessageDigest.getInstance("SHA-256").digest("device-1".toByteArray()).joinToString("") { "%02x".format(it) }
        runBlocking { CabinetClient.register("first", hash) }

        register("second")
        compose.waitForText("Нужна подписка")
        compose.onNodeWithText("Открыть кабинет").performClick()
        // The cabinet link is fetched over the network first, so the started activity appears only
        // after a wait.
        compose.waitUntil(20_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val url = shadowOf(compose.activity).nextStartedActivity.data.toString()
        assertTrue(url, url.startsWith("https://cabinet.example/login?code="))
        compose.onNodeWithText("Нужна подписка").assertDoesNotExist()
    }
}
