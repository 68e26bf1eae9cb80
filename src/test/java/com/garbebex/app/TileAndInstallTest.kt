package com.garbebex.app

import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowVpnService

@RunWith(JniTestRunner::class)
@Config(shadows = [TileAndInstallTest.CollapsingTile::class])
class TileAndInstallTest {
    /** Robolectric's tile has no startActivityAndCollapse(PendingIntent) (API 34): it sends it. */
    @Implements(TileService::class)
    class CollapsingTile : ShadowTileService() {
        @Implementation
        fun startActivityAndCollapse(pi: PendingIntent) = pi.send()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun off() = LinqVpnService.state.set(0)

    private fun tile() = Robolectric.setupService(LinqTileService::class.java)

    @Test fun tileShowsEachState() {
        val t = tile()
        val subtitles = listOf("Выключено", "Подключено", "Переподключение", "Подключение…", "Проверка…")
        subtitles.forEachIndexed { state, text ->
            LinqVpnService.state.set(state)
            t.onStartListening()
            assertEquals(text, t.qsTile.subtitle)
            assertEquals(if (state == 0) Tile.STATE_INACTIVE else Tile.STATE_ACTIVE, t.qsTile.state)
        }
    }

    @Test fun tapConnectsStageTwoWhileOffAndDisconnectsWhileOn() {
        ShadowVpnService.setPrepareResult(null)
        val t = tile()
        t.onClick()
        val connect = shadowOf(app).nextStartedService
        assertEquals("com.garbebex.app.CONNECT", connect.action)
        assertEquals(2, connect.getIntExtra("com.garbebex.app.STAGE", -1))
        LinqVpnService.state.set(1)
        t.onClick()
        assertEquals("com.garbebex.app.DISCONNECT", shadowOf(app).nextStartedService.action)
    }

    @Test fun tapWithoutVpnConsentOpensTheAppToAutoConnect() {
        ShadowVpnService.setPrepareResult(Intent("consent"))
        tile().onClick()
        assertNull(shadowOf(app).nextStartedService)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("com.garbebex.app.AUTO_CONNECT", false))
    }

    @Test fun installResultStartsTheConfirmationOnlyWhenItIsPending() {
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        fun result(status: Int) = Intent(UpdateInstallReceiver.ACTION_INSTALL_STATUS)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm)
        UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_SUCCESS))
        assertNull(shadowOf(app).nextStartedActivity)
        UpdateInstallReceiver().onReceive(app, result(PackageInstaller.STATUS_PENDING_USER_ACTION))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
