/*
 * Taps the main screen's connect button with a cabinet server answering and checks each outcome.
 * The cases are an inactive subscription, an activation that waits for readyAt, a cancelled
 * activation, an update that blocks connecting, and the stage passed to the service. open() stores
 * the token and launches the activity, and tap() moves the clock and clicks. waitForService()
 * polls for the started service intent. The seeded accounts differ only in status and readyAt,
 * which is what picks each path.
 */
package com.garbebex.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowVpnService

/** The main screen's connect button, with the cabinet stand-in answering (job 6). */
@RunWith(JniTestRunner::class)
class ConnectFlowTest {
    /**
     * tok-3 becomes ready about 2 s after construction, well inside waitForService's 20 s; tok-4
     * stays unready for ten minutes, which leaves time to cancel.
     */
    private val cabinet = Cabinet(
        listOf(
            Cabinet.account("tok-1", "alice"),
            Cabinet.account("tok-2", "bob", status = "inactive"),
            Cabinet.account("tok-3", "carol", readyAt = System.currentTimeMillis() + 2_000),
            Cabinet.account("tok-4", "dave", readyAt = System.currentTimeMillis() + 600_000),
        ),
    )
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(cabinet).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    private fun open(token: String) {
        TokenStore.set(app, token)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Подключить").assertExists()
    }

    // past the button's 500 ms double-tap guard, then a tap
    private fun tap() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNodeWithText("Выключено").assertExists()
        compose.onNode(clickLabel("Подключить")).performClick()
    }


    /**
     * waitUntil returns Unit, so let only sequences taking the intent after one is queued.
     */
    private fun waitForService() = compose.waitUntil(20_000) { shadowOf(app).peekNextStartedService() != null }.let {
        shadowOf(app).nextStartedService
    }

    @Test fun inactiveSubscriptionBlocksAndClearsTheConfig() {
        // A cached config is seeded first so the test can see the inactive subscription remove it.
        ConfigStore.set(app, "{}")
        open("tok-2")
        tap()
        compose.waitForText("Подписка не активна")
        assertNull(ConfigStore.get(app))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun activationWaitsUntilReadyThenConnects() {
        open("tok-3")
        tap()
        compose.waitForText("Активация…")
        assertEquals("com.garbebex.app.CONNECT", waitForService().action)
    }

    @Test fun tapCancelsTheActivation() {
        open("tok-4")
        tap()
        compose.waitForText("Активация…")
        // Past the 500 ms guard again, so the second click counts as a tap that cancels instead of
        // being ignored.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNode(clickLabel("Подключить")).performClick()
        compose.waitForText("Подключить")
        compose.waitForIdle()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun refreshThatRequiresAnUpdateStopsTheConnect() {
        open("tok-1")
        // The recorded manifest carries minVersionCode 126, which the refresh treats as a required
        // update; "ab" repeated 32 times gives the 64 hex characters the hash field needs.
        val required = StageConfigs.UpdateInfo(130, "0.2", 126, listOf("https://cabinet.example/linq.apk"), "ab".repeat(32))
        StageConfigs.recordConfigManifest(app, StageConfigs.RemoteChain(hop("A1"), listOf(hop("E0")), 1, update = required))
        tap()
        compose.waitForText("Нужно обновление")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun connectsWithTheStageAndALongPressSwitchesIt() {
        open("tok-1")
        tap()
        assertEquals(2, waitForService().getIntExtra("com.garbebex.app.STAGE", -1))
        // A long press on the stage label switches the stage, so the next connect carries stage 1
        // instead of the default 2.
        compose.onNodeWithText("LIN").performTouchInput { longClick() }
        tap()
        assertEquals(1, waitForService().getIntExtra("com.garbebex.app.STAGE", -1))
    }
}
