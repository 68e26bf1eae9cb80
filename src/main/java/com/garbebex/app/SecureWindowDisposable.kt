package com.garbebex.app

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffectResult, чей dispose() снимает с окна флаг защиты. */
class SecureWindowDisposable(private val window: Window?) : DisposableEffectResult {
    /**
     * Does nothing when window is null. It clears FLAG_SECURE no matter what set it.
     */
    override fun dispose() { window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
}
