/*
 * Runs the VPN session. onStartCommand tears down any previous loop and core, makes the service
 * foreground, and starts connectLoop on an IO scope. The loop starts the core on one exit and
 * watches it while it runs. After a failed start or a crash, it moves to the next exit after a
 * pause, and it repeats until cancelled. The TUN interface is created once per session and kept
 * across core restarts; only disconnect closes it. Progress is published through the companion's
 * atomics for other components to read.
 */
package com.garbebex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import com.garbebex.core.mobile.Mobile
import com.garbebex.core.mobile.Protector
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * VPN-туннель: TUN (банки и прочие DirectApps — мимо VPN) + встроенное ядро с конфигом стадии.
 * Состояние читают экран и плитка: 0 выкл, 1 подключено, 2 переподключение (трафик заблокирован),
 * 3 подключение, 4 проверка соединения.
 */
class LinqVpnService : VpnService() {

    companion object {
        /**
         * Read by other components; the values are those listed in the class comment.
         */
        val state = AtomicInteger(0)
        /**
         * Set to true after a failed start attempt, and cleared on success and on every new
         * connect or disconnect.
         */
        val connectStalled = AtomicBoolean(false)
        /**
         * elapsedRealtime of the last successful start, and 0 whenever not connected.
         */
        val connectedSinceMs = AtomicLong(0L)

        const val ACTION_CONNECT = "com.garbebex.app.CONNECT"
        const val ACTION_DISCONNECT = "com.garbebex.app.DISCONNECT"
        const val EXTRA_STAGE = "com.garbebex.app.STAGE"
        private const val PREFS = "linq_vpn"
        private const val KEY_EXIT_CURSOR = "exit_cursor"
        private const val CHANNEL = "vpn"
        private const val NOTIFICATION_ID = 1
        // Сколько ждём, пока ядро скажет, что запущено.
        private const val CORE_WAIT_MS = 10_000L
        // Пауза перед повтором на следующем выходе.
        private const val RETRY_MS = 1_000L
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent from a sticky restart, is treated as a
        // connect.
        if (intent?.action == ACTION_DISCONNECT) {
            disconnect()
            return START_NOT_STICKY
        }
        // CONNECT; запуск системой (always-on) приходит без нашего action — подключаем stage 2.
        val stage = intent?.getIntExtra(EXTRA_STAGE, StageConfigs.STAGE_FULL) ?: StageConfigs.STAGE_FULL
        // Waits for the old loop to finish before state is reset, so the old loop cannot overwrite
        // the values set below.
        stopLoop()
        if (Mobile.isRunning()) runCatching { Mobile.stopTunnel() }
        state.set(3)
        connectedSinceMs.set(0L)
        connectStalled.set(false)
        StageConfigs.loadCached(this)
        // Starts from the cursor that connectLoop saved after its last successful start.
        val exitIdx = StageConfigs.startExitIdx(savedCursor(), StageConfigs.exitPoolSize(), false)
        // Made foreground before the loop starts, with the initial exit shown in the notification
        // text.
        startForeground(NOTIFICATION_ID, notification(stage, exitIdx))
        job = scope.launch { connectLoop(stage, exitIdx) }
        // START_STICKY lets the system restart the service; that restart arrives with the null
        // intent handled above.
        return START_STICKY
    }

    private suspend fun CoroutineScope.connectLoop(stage: Int, firstIdx: Int) {
        var idx = firstIdx
        while (true) {
            if (startCore(stage, idx)) {
                // Stops here if cancellation arrived while the core was starting, so a cancelled
                // loop never reports connected or saves the cursor.
                ensureActive()
                connectedSinceMs.set(SystemClock.elapsedRealtime())
                connectStalled.set(false)
                state.set(1)
                // Saves the exit that worked, so the next connect starts from it.
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(KEY_EXIT_CURSOR, idx).apply()
                // Polls every 500 ms; execution passes this line only after the core stops.
                while (Mobile.isRunning()) delay(500)
                ensureActive()
                // Ядро упало: TUN остаётся, трафик заблокирован до перезапуска.
                connectedSinceMs.set(0L)
                state.set(2)
            } else {
                ensureActive()
                connectStalled.set(true)
            }
            delay(RETRY_MS)
            // Advances the exit both after a crash and after a failed start, and the notification
            // is updated to the new index.
            idx = StageConfigs.startExitIdx(idx, StageConfigs.exitPoolSize(), true)
            getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification(stage, idx))
        }
    }

    // true, если ядро запущено на выходе idx в пределах CORE_WAIT_MS.
    private suspend fun CoroutineScope.startCore(stage: Int, idx: Int): Boolean {
        // Reuses the session's TUN. If establish returns no descriptor, the attempt fails and the
        // loop retries after RETRY_MS.
        val fd = tun ?: establishTun()?.also { tun = it } ?: return false
        try {
            // The core's own sockets are passed to protect, so they use the underlying network
            // instead of looping back into the TUN.
            Mobile.setProtector(Protector { protect(it) })
            Mobile.startTunnel(StageConfigs.forStage(stage, idx, blockMax = true), fd.fd)
        } catch (_: Exception) {
            return false
        }
        ensureActive()
        state.set(4)
        // Polls every 100 ms. A core that never reports running is given up on after about 100
        // checks and stopped, so the next attempt begins from a stopped core.
        val deadline = SystemClock.elapsedRealtime() + CORE_WAIT_MS
        while (!Mobile.isRunning()) {
            if (SystemClock.elapsedRealtime() >= deadline) {
                runCatching { Mobile.stopTunnel() }
                return false
            }
            delay(100)
        }
        return true
    }

    private fun establishTun(): ParcelFileDescriptor? {
        // The two zero-length routes send all IPv4 and IPv6 traffic into the TUN, and DNS goes to
        // an address inside the tunnel's own subnet.
        val b = Builder()
            .setSession("LINQ")
            .setMtu(1500)
            .addAddress("10.111.0.2", 30)
            .addAddress("fd66:6c69:6e71::2", 126)
            .addRoute("0.0.0.0", 0)
            .addRoute("::", 0)
            .addDnsServer("10.111.0.1")
        // Listed packages are excluded from the VPN and use the normal network.
        for (pkg in DirectApps.PACKAGES) {
            // Не установленное приложение пропускаем.
            try { b.addDisallowedApplication(pkg) } catch (_: PackageManager.NameNotFoundException) {}
        }
        return b.establish()
    }

    private fun savedCursor(): Int = getSharedPreferences(PREFS, MODE_PRIVATE).getInt(KEY_EXIT_CURSOR, 0)

    private fun notification(stage: Int, exitIdx: Int): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists with the same id changes nothing, so this can run
        // on every notification update.
        nm?.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_q)
            .setContentTitle("LINQ")
            .setContentText(StageConfigs.egressLabel(stage, exitIdx))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    private fun stopLoop() {
        // runBlocking blocks the calling thread until the loop has fully stopped.
        job?.let { runBlocking { it.cancelAndJoin() } }
        job = null
    }

    /**
     * The loop is stopped first so it cannot start the core again after the core is stopped and
     * the TUN is closed.
     */
    private fun disconnect() {
        stopLoop()
        runCatching { Mobile.stopTunnel() }
        tun?.let { runCatching { it.close() } }
        tun = null
        state.set(0)
        connectedSinceMs.set(0L)
        connectStalled.set(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() {
        // Called when the system takes the VPN away; the session is torn down the same way as on
        // an explicit disconnect.
        disconnect()
    }

    override fun onDestroy() {
        // job is null after disconnect, so a session that was already torn down is not torn down a
        // second time.
        if (job != null) disconnect()
        super.onDestroy()
    }
}
