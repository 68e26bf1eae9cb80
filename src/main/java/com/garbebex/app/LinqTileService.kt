/*
 * A Quick Settings tile that shows the VPN state and toggles it, reading the shared
 * LinqVpnService.state value. When the shade starts listening, refresh maps that value to the
 * tile's active flag and subtitle. A tap sends a disconnect, or starts a connect at
 * StageConfigs.STAGE_FULL once VPN permission has been granted. Otherwise the tap opens
 * MainActivity with the auto-connect extra. After sending a start or stop, the tile is set right
 * away without waiting for the service, so it shows that guess until the next refresh.
 */
package com.garbebex.app

import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Плитка быстрых настроек (шторка).
 * Тап — переключить VPN.
 */
class LinqTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refresh()
    }

    override fun onClick() {
        super.onClick()
        // Any non-zero state counts as connected, including the in-progress values 2, 3 and 4. A
        // tap during reconnecting or checking therefore sends a disconnect.
        val connected = LinqVpnService.state.get() != 0
        if (connected) {
            startService(Intent(this, LinqVpnService::class.java).setAction(LinqVpnService.ACTION_DISCONNECT))
            setTile(false, "Выключено")
        } else {
            // VPN-разрешение требует участия пользователя — без него тап может лишь
            // открыть приложение, а не подключить.
            if (VpnService.prepare(this) != null) {
                openApp() ; return
            }
            val intent = Intent(this, LinqVpnService::class.java)
                .setAction(LinqVpnService.ACTION_CONNECT)
                .putExtra(LinqVpnService.EXTRA_STAGE, StageConfigs.STAGE_FULL)
            try {
                // From API 26 a service started from the background must go through
                // startForegroundService. Older versions use plain startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent)
                else startService(intent)
                setTile(true, "Подключение…")
            } catch (_: Exception) {
                // Сервис не запустился — открываем приложение, откуда можно подключиться обычной кнопкой.
                openApp()
            }
        }
    }

    private fun refresh() {
        val state = LinqVpnService.state.get()
        // Only state 0 gives an inactive tile. For example, state 3 shows an active tile with the
        // subtitle "Подключение…".
        setTile(
            state != 0,
            when (state) {
                1 -> "Подключено"
                2 -> "Переподключение"
                3 -> "Подключение…"
                4 -> "Проверка…"
                else -> "Выключено"
            },
        )
    }

    private fun setTile(active: Boolean, subtitle: String) {
        // qsTile can be null when the tile is not bound. In that case the update is skipped
        // without any error.
        val tile = qsTile ?: return
        tile.state = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        // Subtitles exist only from API 29. Older devices show only the active or inactive look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) tile.subtitle = subtitle
        tile.updateTile()
    }

    private fun openApp() {
        // The launch is wrapped in a Runnable so the same code can run at once or be handed to
        // unlockAndRun.
        val launch = Runnable {
            val i = Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(MainActivity.EXTRA_AUTO_CONNECT, true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // API 34+: запуск активити из плитки — только через PendingIntent.
                startActivityAndCollapse(
                    PendingIntent.getActivity(
                        this, 0, i,
                        PendingIntent.FLAG_IMMUTABLE,
                    )
                )
            } else {
                @Suppress("DEPRECATION")
                startActivityAndCollapse(i)
            }
        }
        // На заблокированном устройстве сначала просим разблокировку.
        if (isLocked()) unlockAndRun(launch) else launch.run()
    }
}
