package com.garbebex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Состояние UI обновления приложения: фаза, прогресс скачивания и текст ошибки.
 *
 * - begin() → Downloading, затем запуск установщика и возврат в Idle.
 * - Нет разрешения на установку → NeedPermission.
 * - При ошибке → Error с reason. Повторить можно тем же begin().
 */
class UpdaterUiState(
    private val context: Context,
    private val scope: CoroutineScope,
    private val update: StageConfigs.UpdateInfo,
) {
    enum class Phase {
        /** Ничего не происходит. */
        Idle,
        /** Скачивание и проверка обновления. */
        Downloading,
        /** Нет разрешения «устанавливать из неизвестных источников». */
        NeedPermission,
        /** Ошибка, текст в error. */
        Error,
    }

    var phase by mutableStateOf(Phase.Idle)
        private set
    var progress by mutableFloatStateOf(-1f)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    val versionName: String get() = update.versionName

    /**
     * Начать скачивание + установку. Можно звать повторно — если уже идёт,
     * просто проигнорим. Если была ошибка — сбросит phase и попробует снова.
     */
    fun begin() {
        // Phase is set to Downloading before launch, so a second call during a download returns
        // here instead of starting a parallel one.
        if (phase == Phase.Downloading) return
        error = null
        // Reset on every attempt so a retry does not show the previous run's error or progress.
        progress = -1f

        if (!Updater.canInstall(context)) {
            phase = Phase.NeedPermission
            // Не запускаем скачивание — пользователь должен сначала выдать
            // разрешение.
            return
        }

        phase = Phase.Downloading
        scope.launch {
            val result = Updater.downloadAndVerify(context, update) { p ->
                progress = p
            }
            // Each result branch moves phase out of Downloading, so a later begin() is accepted.
            when (result) {
                is Updater.Result.Ok -> {
                    if (Updater.startInstall(context, result.apk)) {
                        // Установщик запущен — сбрасываем phase на Idle.
                        phase = Phase.Idle
                    } else {
                        error = "Не удалось запустить установку"
                        // The error text is set before phase, so UI reacting to Error already has
                        // it.
                        phase = Phase.Error
                    }
                }
                is Updater.Result.NeedPermission -> {
                    phase = Phase.NeedPermission
                }
                is Updater.Result.Failed -> {
                    error = result.reason
                    phase = Phase.Error
                }
            }
        }
    }

    /**
     * Открыть системные настройки «установка из неизвестных источников».
     */
    fun openPermissionSettings() {
        try {
            context.startActivity(Updater.unknownSourcesSettingsIntent(context))
        } catch (_: Exception) {
            // Если настройки не открылись — просто уходим в Idle.
        }
        // Idle is set even if settings failed to open; begin() must be called again after
        // permission is granted.
        phase = Phase.Idle
    }

    /**
     * Закрыть диалог обновления без установки. Во время скачивания
     * ничего не делает.
     */
    fun dismiss() {
        // During a download the coroutine sets the final phase.
        if (phase != Phase.Downloading) {
            phase = Phase.Idle
            error = null
        }
    }
}
