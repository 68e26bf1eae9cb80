/*
 * Sends the nickname and device hash to CabinetClient.register and maps its result onto the
 * caller's Compose state. On success the token is saved through TokenStore, then the trial and
 * token values are published. Each of the three failure results sets a Russian error message for
 * the user and turns loading off.
 */
package com.garbebex.app

import android.content.Context
import androidx.compose.runtime.MutableState

// Регистрирует ник устройства; при успехе сохраняет выданный токен.
internal suspend fun registerDevice(
    norm: String, deviceHash: String, context: Context,
    issuedTrial: MutableState<String?>, issuedToken: MutableState<String?>,
    err: MutableState<String?>, loading: MutableState<Boolean>,
) {
    when (val r = CabinetClient.register(norm, deviceHash)) {
        is CabinetClient.RegisterResult.Ok -> {
            // Loading is not reset on success, unlike in the three failure branches.
            TokenStore.set(context, r.token)
            issuedTrial.value = r.trial
            issuedToken.value = r.token
        }
        CabinetClient.RegisterResult.Taken -> {
            err.value = "Ник занят — выберите другой"
            loading.value = false
        }
        CabinetClient.RegisterResult.Invalid -> {
            err.value = "3–32 символа: латиница, цифры, _ и -"
            loading.value = false
        }
        CabinetClient.RegisterResult.Failed -> {
            err.value = "Нет связи с сервером. Попробуйте ещё раз"
            loading.value = false
        }
    }
}
