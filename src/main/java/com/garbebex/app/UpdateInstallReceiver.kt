/*
 * Handles install-status broadcasts, acting only when the session reports that user confirmation
 * is pending; success, failure and any other status are ignored.
 */
package com.garbebex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

// Receives the PackageInstaller session result. When the install needs user
// confirmation, the system confirmation activity is started.
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_INSTALL_STATUS) return
        // Int.MIN_VALUE as the default sends a missing status extra to the ignored branch.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            Int.MIN_VALUE,
        )
        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = when {
                    // From API 33 the typed getter is used; older versions need the deprecated
                    // untyped one.
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                        intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                    else -> @Suppress("DEPRECATION") intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // NEW_TASK is needed because the activity is started from a receiver context, not
                // an activity.
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)?.let {
                    // Launch failures are swallowed, so the install simply waits without
                    // confirmation.
                    try { context.startActivity(it) } catch (_: Exception) {}
                }
            }
            else -> Unit
        }
    }

    companion object {
        const val ACTION_INSTALL_STATUS = "com.garbebex.app.INSTALL_STATUS"
    }
}
