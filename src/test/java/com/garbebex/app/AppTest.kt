/*
 * Launches MainActivity through ActivityScenario without a server and checks what the screen
 * decides from local state alone. Those checks cover the stored token choosing between sign-in and
 * main screen, the auto-connect extra, the uptime and stall status, and where the always-on button
 * leads. State is set through TokenStore and the static fields of LinqVpnService before launch.
 * Started services and activities are then read back from Robolectric's shadows.
 */
package com.garbebex.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
    /**
     * An empty rule: each test launches the activity itself, so it can set state or pass an intent
     * first.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Robolectric's clock starts near 0, inside the screen's 500 ms double-tap guard;
    // VPN consent is given.
    @Before fun setUp() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        ShadowVpnService.setPrepareResult(null)
    }

    @After fun reset() {
        // The service state lives in static fields that outlive the activity, so each test resets
        // them and the next one starts with state 0.
        LinqVpnService.state.set(0)
        LinqVpnService.connectStalled.set(false)
        LinqVpnService.connectedSinceMs.set(0)
    }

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
            // The service is started asynchronously; waitUntil polls for it for up to ten seconds.
            compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
            val started = shadowOf(app).nextStartedService
            assertEquals("com.garbebex.app.CONNECT", started.action)
            assertEquals(2, started.getIntExtra("com.garbebex.app.STAGE", -1))
            compose.waitForIdle()
            // Nothing further is queued once the screen is idle, so the extra led to exactly one
            // connect.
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

    @Test fun statusShowsUptimeAndStallAndATapDisconnects() {
        TokenStore.set(app, "tok-1")
        // With the 5 s from setUp the clock reads about 205 s, so subtracting 125 s leaves a start
        // time above zero; 125 000 ms shows as 2:05.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(200))
        LinqVpnService.connectedSinceMs.set(SystemClock.elapsedRealtime() - 125_000)
        LinqVpnService.state.set(1)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Подключено · 2:05").assertExists()
            // The connect button has no text of its own, so it is found by its click label.
            compose.onNode(clickLabel("Отключить")).performClick()
            assertEquals("com.garbebex.app.DISCONNECT", shadowOf(app).nextStartedService.action)
            LinqVpnService.connectedSinceMs.set(0)
            // State 3 with connectStalled set shows the stall message while the button still
            // offers to disconnect.
            LinqVpnService.state.set(3)
            LinqVpnService.connectStalled.set(true)
            compose.waitForText("Не удаётся подключиться к серверу")
            compose.onNodeWithText("Отключить").assertExists()
        }
    }

    @Test fun alwaysOnOpensVpnSettingsElseGeneralSettings() {
        TokenStore.set(app, "tok-1")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("Постоянная защита").performClick()
            scenario.onActivity { assertEquals("android.settings.VPN_SETTINGS", shadowOf(it).nextStartedActivity.action) }
            // From here Robolectric refuses startActivity for intents no activity answers, so the
            // VPN settings intent fails and the screen falls back to the general settings intent
            // registered below.
            shadowOf(app).checkActivities(true)
            val settings = ComponentName("com.android.settings", "com.android.settings.Settings")
            shadowOf(app.packageManager).apply {
                addActivityIfNotPresent(settings)
                addIntentFilterForActivity(settings, IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
            }
            compose.onNodeWithText("Постоянная защита").performClick()
            scenario.onActivity { assertEquals(Settings.ACTION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        }
    }
}
