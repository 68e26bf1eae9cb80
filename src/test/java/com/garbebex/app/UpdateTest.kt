package com.garbebex.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.security.MessageDigest
import kotlinx.coroutines.job
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(JniTestRunner::class)
class UpdateTest {
    private val junk = "not an apk".toByteArray()
    private val junkSha = MessageDigest.getInstance("SHA-256").digest(junk).joinToString("") { "%02x".format(it) }
    private val cabinet = Cabinet(files = mapOf("linq.apk" to junk))
    private val compose = createEmptyComposeRule()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(cabinet).around(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun update(latest: Int, min: Int, url: String = "https://cabinet.example/linq.apk", sha: String = junkSha) =
        StageConfigs.UpdateInfo(latest, "0.2", min, listOf(url), sha)

    private fun launchWith(update: StageConfigs.UpdateInfo) {
        StageConfigs.recordConfigManifest(app, StageConfigs.RemoteChain(hop("A1"), listOf(hop("E0")), 1, update = update))
        TokenStore.set(app, "tok-1")
        ActivityScenario.launch(MainActivity::class.java)
    }


    @Test fun requiredUpdateReplacesTheMainScreenButKeepsTheAccount() {
        launchWith(update(130, 126))
        compose.onNodeWithText("Нужно обновление").assertExists()
        compose.onNodeWithText("Подключить").assertDoesNotExist()
        compose.onNodeWithText("Личный кабинет").performClick()
        compose.waitForText("alice")
    }

    @Test fun optionalUpdateShowsTheBannerAndItsOverlay() {
        launchWith(update(130, 100))
        compose.onNodeWithText("Подключить").assertExists()
        compose.onNodeWithText("Доступна версия 0.2 — обновить").performClick()
        // no permission to install: the overlay asks for it
        compose.waitForIdle()
        compose.onNodeWithText("Разрешите приложению устанавливать обновления").assertExists()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onNodeWithText("Разрешите приложению устанавливать обновления").assertDoesNotExist()
    }

    // Robolectric keeps this flag from test to test
    @After fun noInstallPermission() = shadowOf(app.packageManager).setCanRequestPackageInstalls(false)

    // begin() launches here and the test runs it: the phase can be read before the download ends
    private val scope = TestScope()

    private fun begin(u: UpdaterUiState) = u.apply { begin() }
    private fun settle() {
        do { scope.advanceUntilIdle(); Thread.sleep(10) } while (scope.coroutineContext.job.children.any())
    }

    @Test fun noInstallPermissionAsksForItWithoutDownloading() {
        val u = begin(UpdaterUiState(app, scope, update(130, 0)))
        settle()
        assertEquals(UpdaterUiState.Phase.NeedPermission, u.phase)
        assertEquals(-1f, u.progress)
    }

    @Test fun failedDownloadsEndInErrorWithTheirReasonAndRetry() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val cases = mapOf(
            update(130, 0, sha = "0".repeat(64)) to "sha256 не совпал",
            update(130, 0) to "APK не парсится",
            update(130, 0, url = "http://cabinet.example/linq.apk") to "не-https зеркало",
        )
        for ((update, reason) in cases) {
            val u = begin(UpdaterUiState(app, scope, update))
            settle()
            assertEquals(UpdaterUiState.Phase.Error, u.phase)
            assertEquals(reason, u.error)
            u.begin()
            assertEquals(UpdaterUiState.Phase.Downloading, u.phase)
            assertNull(u.error)
            settle()
            assertEquals(reason, u.error)
        }
    }
}
