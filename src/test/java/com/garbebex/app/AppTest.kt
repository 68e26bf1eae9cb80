package com.garbebex.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

@RunWith(JniTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Robolectric's clock starts near 0, inside the screen's 500 ms double-tap guard;
    // VPN consent is given.
    @Before fun setUp() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun reset() = LinqVpnService.state.set(0)

    @Test fun startsOnSignInWithoutToken() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Вход").assertExists()
        }
    }

    @Test fun startsOnMainScreenWithToken() {
        TokenStore.set(app, "tok-1")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Подключить").assertExists()
        }
    }

    private fun autoConnect() = Intent(app, MainActivity::class.java).putExtra("com.garbebex.app.AUTO_CONNECT", true)

    @Test fun autoConnectExtraConnectsOnceWhenOff() {
        TokenStore.set(app, "tok-1")
        ActivityScenario.launch<MainActivity>(autoConnect()).use {
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
            val started = shadowOf(app).nextStartedService
            assertEquals("com.garbebex.app.CONNECT", started.action)
            assertEquals(2, started.getIntExtra("com.garbebex.app.STAGE", -1))
            compose.waitForIdle()
            assertNull(shadowOf(app).nextStartedService)
        }
    }

    @Test fun autoConnectExtraIsIgnoredWhileOn() {
        TokenStore.set(app, "tok-1")
        LinqVpnService.state.set(1)
        ActivityScenario.launch<MainActivity>(autoConnect()).use {
            compose.onNodeWithText("Отключить").assertExists()
            compose.waitForIdle()
            assertNull(shadowOf(app).nextStartedService)
        }
    }
}
