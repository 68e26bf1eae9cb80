/*
 * Update UI driven by an UpdaterUiState that rememberUpdater creates for a given UpdateInfo. The
 * state is shown on three surfaces: a full screen for a forced update, and a banner and a dialog
 * for an optional one. All of them read versionName and phase and start work through begin.
 * UpdateActions chooses the controls for the current phase and is shared by the full screen and
 * the dialog.
 */
package com.garbebex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** Состояние обновления для этого манифеста, живёт в области корутин композиции. */
@Composable
fun rememberUpdater(info: StageConfigs.UpdateInfo): UpdaterUiState {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on info, so a different manifest gets a fresh state object. The scope belongs to the
    // composition, so work launched in it is cancelled when this composable leaves.
    return remember(info) { UpdaterUiState(context, scope, info) }
}

/** Обязательное обновление: экран вместо приложения; кабинет остаётся доступен. */
@Composable
fun ForceUpdateScreen(updater: UpdaterUiState, onAccount: () -> Unit) {
    val p = LocalLinqPalette.current
    Box(Modifier.fillMaxSize().background(p.bg)) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            LinqWordmark()
            Spacer(Modifier.height(16.dp))
            Text("Нужно обновление", color = p.onBg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Эта версия больше не поддерживается. Установите версию ${updater.versionName}.",
                color = p.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(22.dp))
            // The phase controls sit inline here, so the Idle phase shows the update button
            // directly and no dialog is involved.
            UpdateActions(updater)
            Spacer(Modifier.height(18.dp))
            // Keeps the account screen reachable while the rest of the app is replaced.
            TextLink("Личный кабинет", p.onBg, onClick = onAccount)
        }
    }
}

/** Плашка «доступна новая версия»; тап начинает обновление. */
@Composable
fun UpdateBanner(updater: UpdaterUiState) {
    val p = LocalLinqPalette.current
    // Tapping calls begin, and UpdateOverlay appears once the phase leaves Idle.
    Text(
        "Доступна версия ${updater.versionName} — обновить",
        color = p.onBg,
        fontSize = 13.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(p.pillBg)
            .clickable { updater.begin() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/** Окно хода необязательного обновления; закрытие — dismiss(). */
@Composable
fun UpdateOverlay(updater: UpdaterUiState) {
    // Nothing is drawn in Idle, so the dialog exists only after begin has moved the phase on.
    if (updater.phase == UpdaterUiState.Phase.Idle) return
    val p = LocalLinqPalette.current
    // Back or a tap outside calls dismiss, the same as the close text below.
    Dialog(onDismissRequest = { updater.dismiss() }) {
        Column(
            modifier = Modifier
                .width(300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(p.pillBg)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Обновление ${updater.versionName}", color = p.onBg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            UpdateActions(updater)
            Spacer(Modifier.height(8.dp))
            Text(
                "Закрыть", color = p.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { updater.dismiss() }
                    .padding(vertical = 11.dp),
            )
        }
    }
}

// Действия по фазе: обновить / прогресс / разрешение / ошибка с повтором.
@Composable
private fun UpdateActions(updater: UpdaterUiState) {
    val p = LocalLinqPalette.current
    when (updater.phase) {
        UpdaterUiState.Phase.Idle -> LinqButton("Обновить", true, false) { updater.begin() }
        UpdaterUiState.Phase.Downloading -> {
            Text("Загрузка…", color = p.subtle, fontSize = 14.sp)
            Spacer(Modifier.height(10.dp))
            val progress = updater.progress
            // A negative progress is treated as unknown, so an indeterminate bar is shown.
            // Otherwise the value is used as a fraction, so 0.4 fills 40% of the bar.
            if (progress < 0f) LinearProgressIndicator(Modifier.fillMaxWidth())
            else LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
        UpdaterUiState.Phase.NeedPermission -> {
            Text(
                "Разрешите приложению устанавливать обновления",
                color = p.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(12.dp))
            LinqButton("Открыть настройки", true, false) { updater.openPermissionSettings() }
        }
        UpdaterUiState.Phase.Error -> {
            // A null error still shows the prefix, followed by an empty tail.
            ErrorLine("Не удалось обновить: ${updater.error.orEmpty()}")
            Spacer(Modifier.height(12.dp))
            // Retrying calls begin again from the Error phase.
            LinqButton("Повторить", true, false) { updater.begin() }
        }
    }
}
