/*
 * Robolectric UI tests for the account screen against a fake Cabinet that holds two accounts:
 * tok-1 as alice and tok-2 as bob. Each test starts signed in as tok-1, with the account screen
 * open and alice's profile loaded. The tests cover the profile card, saving a login, logout and
 * the retry after a failed load.
 */
package com.garbebex.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(JniTestRunner::class)
class AccountTest {
    private val cabinet = Cabinet(listOf(Cabinet.account("tok-1", "alice"), Cabinet.account("tok-2", "bob")))
    private val compose = createEmptyComposeRule()
    /**
     * Cabinet is the outer rule, so it is up before the compose rule starts and stays up until
     * that rule finishes.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(cabinet).around(compose)
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()


    @Before fun openAccount() {
        TokenStore.set(app, "tok-1")
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("Личный кабинет").performClick()
        compose.waitForText("alice")
    }

    @Test fun showsTheProfile() {
        // Expects the fake's profile for tok-1 to have plan pro and an active subscription.
        compose.onNodeWithText("pro").assertExists()
        compose.onNodeWithText("активна").assertExists()
    }

    @Test fun savesANewLoginAndRefusesATakenOne() {
        // bob already belongs to tok-2, so this save must come back as Taken.
        compose.onNode(hasSetTextAction()).performTextInput("bob")
        compose.onNodeWithText("Сохранить логин").performClick()
        compose.waitForText("Ник занят — выберите другой")

        // The text is appended to the existing input, so the field now holds bob_2.
        compose.onNode(hasSetTextAction()).performTextInput("_2")
        compose.onNodeWithText("Сохранить логин").performClick()
        // the field shows "bob_2" at once: wait for the profile to drop the old login instead
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("alice")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("bob_2").assertExists()
    }

    @Test fun logoutDisconnectsAndEndsOnSignIn() {
        compose.onNodeWithText("Выйти").performClick()
        compose.waitForText("Вход")
        assertNull(TokenStore.get(app))
        // Logout must send the same action string that LinqVpnService treats as a disconnect.
        assertEquals("com.garbebex.app.DISCONNECT", shadowOf(app).nextStartedService.action)
    }

    @Test fun noServerOffersARetry() {
        // after and before are the rule's own lifecycle calls, used here to stop the fake server
        // and start it again partway through the test.
        cabinet.after()
        // Leaving and reopening the screen forces a fresh load, which fails while the server is
        // down.
        compose.onNodeWithText("← Назад").performClick()
        compose.onNodeWithContentDescription("Личный кабинет").performClick()
        compose.waitForText("Нет связи с сервером. Попробуйте ещё раз")
        cabinet.before()
        // Retry changes the reload key, so the profile must load again once the server is back.
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForText("alice")
    }
}
