/*
 * The registration screen, followed by small UI helpers that the account and update screens also
 * use. The screen collects a nick and passes it, together with a device hash, to registerDevice.
 * Once issuedToken is set, the form is replaced by the issued key. Any trial answer other than
 * "granted" opens the subscription dialog. Results come back through MutableState holders handed
 * to registerDevice, so those holders are kept as objects rather than delegated vars. The window
 * carries FLAG_SECURE while the screen is shown.
 */
package com.garbebex.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.security.MessageDigest
import kotlinx.coroutines.launch

/** Регистрация по нику: выдаёт ключ доступа; без пробного периода — окно «нужна подписка». */
@Composable
fun OnboardingScreen(onDone: () -> Unit, onBack: () -> Unit) {
    val p = LocalLinqPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Ключ на экране — защита от скриншотов и записи экрана.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the flag is added once when the screen enters. If the context is not
        // an Activity, no window is found and nothing is set.
        val w = (ctx as? Activity)?.window
        w?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The returned SecureWindowDisposable is what runs when the screen leaves composition.
        SecureWindowDisposable(w)
    }

    var nick by remember { mutableStateOf("") }
    // Plain MutableState holders because registerDevice receives them and writes its results into
    // them.
    val loading = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val issuedTrial = remember { mutableStateOf<String?>(null) }
    val issuedToken = remember { mutableStateOf<String?>(null) }
    val blocked = remember { mutableStateOf(false) }
    val norm = nick.trim()
    // Registration needs a non-blank nick and no request in flight.
    val canRegister = norm.isNotEmpty() && !loading.value

    // Пробный период не выдан — сразу предлагаем подписку.
    LaunchedEffect(issuedTrial.value) {
        // Runs again whenever issuedTrial changes. Null means no answer yet, "granted" means a
        // trial was given, and any other value opens the subscription dialog.
        if (issuedTrial.value != null && issuedTrial.value != "granted") blocked.value = true
    }

    Box(Modifier.fillMaxSize().background(p.bg), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The weights 1 and 1.3 split the free height so the content sits a little above
            // center. For example, 230 dp of free space gives 100 dp above and 130 dp below.
            Spacer(Modifier.weight(1f))
            LinqWordmark()
            Spacer(Modifier.height(16.dp))
            val token = issuedToken.value
            // issuedToken selects the view. Null keeps the form; a value switches to the key view,
            // which has no way back to the form.
            if (token == null) {
                Text("Регистрация", color = p.onBg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Придумайте ник: 3–32 символа, латиница, цифры, _ и -",
                    color = p.subtle, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                LinqField(nick, { nick = it; err.value = null }, "ник", enabled = !loading.value)
                ErrorLine(err.value)
                Spacer(Modifier.height(22.dp))
                LinqButton(if (loading.value) "Регистрируем…" else "Зарегистрироваться", canRegister, loading.value) {
                    err.value = null
                    // Set before launching, which disables the field, the button and the sign-in
                    // link until registerDevice resets it.
                    loading.value = true
                    scope.launch {
                        // The trimmed nick and the device hash are taken at tap time, so later
                        // edits do not affect the running request.
                        registerDevice(norm, deviceHash(ctx), ctx, issuedTrial, issuedToken, err, loading)
                    }
                }
                Spacer(Modifier.height(18.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Уже есть ключ? ", color = p.subtle, fontSize = 14.sp)
                    TextLink("Войти", p.onBg, enabled = !loading.value, onClick = onBack)
                }
            } else {
                Text("Ваш ключ доступа", color = p.onBg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Сохраните его: по нему входят в аккаунт на других устройствах",
                    color = p.subtle, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(20.dp))
                Text(
                    token,
                    color = p.onBg,
                    fontSize = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.pillBg)
                        .padding(14.dp),
                )
                Text(
                    "Скопировать",
                    color = p.onBg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .align(Alignment.End)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable {
                            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            // Copies exactly the key text shown above, with "LINQ" as the clip
                            // label.
                            cm?.setPrimaryClip(ClipData.newPlainText("LINQ", token))
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
                // Shows errors from the subscription dialog's cabinet link once a key has been
                // issued.
                ErrorLine(err.value)
                Spacer(Modifier.height(22.dp))
                LinqButton("Продолжить", true, false, onDone)
            }
            Spacer(Modifier.weight(1.3f))
        }
    }

    if (blocked.value) {
        // Dismissing only hides the dialog, and issuedTrial keeps its value. The LaunchedEffect
        // above therefore reopens the dialog only if issuedTrial changes.
        Dialog(onDismissRequest = { blocked.value = false }) {
            SubscriptionPromptContent(p, {
                scope.launch {
                    // Opens the cabinet with the freshly issued token. A failure goes into err,
                    // which the active view shows.
                    if (!openCabinet(ctx, issuedToken.value)) err.value = "Нет связи с сервером. Попробуйте ещё раз"
                }
            }, blocked)
        }
    }
}

// SHA-256 (hex) от ANDROID_ID устройства.
private fun deviceHash(ctx: Context): String {
    // A null ANDROID_ID becomes an empty string before hashing.
    val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives a
    // 64-character string.
    return MessageDigest.getInstance("SHA-256").digest(id.toByteArray()).joinToString("") { "%02x".format(it) }
}

/** Открыть веб-кабинет по одноразовой ссылке; false, если ссылку получить не удалось. */
internal suspend fun openCabinet(ctx: Context, token: String?): Boolean {
    // If no link comes back, the function returns false and nothing is opened.
    val url = CabinetClient.loginLinkUrl(token) ?: return false
    try {
        // NEW_TASK lets a non-Activity context start the viewer. Launch exceptions are caught
        // here, so a true result only means that the link was obtained.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) {}
    return true
}

/** Марка LINQ, как на экране входа. */
@Composable
internal fun LinqWordmark() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("LIN", color = LocalLinqPalette.current.onBg, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
        Text("Q", color = AuthRing, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
    }
}

/** Поле ввода в стиле экрана входа. */
@Composable
internal fun LinqField(value: String, onChange: (String) -> Unit, hint: String, enabled: Boolean) {
    val p = LocalLinqPalette.current
    BasicTextField(
        value = value,
        onValueChange = onChange,
        enabled = enabled,
        singleLine = true,
        textStyle = TextStyle(p.onBg, fontSize = 15.sp, fontFamily = FontFamily.Monospace),
        cursorBrush = SolidColor(p.onBg),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(p.pillBg)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        decorationBox = { inner ->
            Box {
                // The hint is drawn only while the value is empty, and inner() draws the editable
                // text over it.
                if (value.isEmpty()) Text(hint, color = p.subtle, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                inner()
            }
        },
    )
}

@Composable
internal fun ErrorLine(error: String?) {
    // Null draws nothing, not even the spacer, so no room is reserved until an error exists.
    error?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = AuthErr, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
    }
}

/** Текстовая ссылка-действие. */
@Composable
internal fun TextLink(text: String, color: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // makes the whole padded area tappable.
    Text(
        text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 6.dp),
    )
}

/** Основная кнопка: активная — PrimaryBtn, неактивная — цвет плашки. */
@Composable
internal fun LinqButton(text: String, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    val p = LocalLinqPalette.current
    // busy keeps the active colors while the button ignores taps, so a running action still looks
    // highlighted. With both enabled and busy false, the button takes the muted pill look.
    Text(
        text,
        color = if (enabled || busy) PrimaryInk else p.subtle,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled || busy) PrimaryBtn else p.pillBg)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 15.dp),
    )
}
