/*
 * A Compose sign-in screen where the user types or pastes an access key, sends the trimmed key to
 * CabinetClient.login, and on success saves it with TokenStore and calls onDone. Three remembered
 * states drive the UI: key, loading and error. Loading disables the field and the links. Error
 * shows a message under the field and is cleared by any edit or paste. While the screen is
 * composed, its activity window carries FLAG_SECURE. A private animated ring, a clipboard helper
 * and two colours support the layout.
 */
package com.garbebex.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.WindowManager
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Вход по клиентскому ключу. */
@Composable
fun AuthScreen(onDone: () -> Unit, onRegister: () -> Unit) {
    val p = LocalLinqPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // защита от скриншотов и записи экрана
    DisposableEffect(Unit) {
        // If the context is not an Activity, w is null, so adding and clearing the flag both
        // become no-ops through the safe calls.
        val w = (ctx as? Activity)?.window
        w?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onDispose { w?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE) }
    }

    // Held with remember rather than rememberSaveable, so the typed key, loading and error are
    // lost if the activity is recreated.
    var key by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Login and storage both use the trimmed key, not the raw text. For example, "  abc\n" is sent
    // as "abc", and whitespace-only input leaves canLogin false.
    val trimmed = key.trim()
    val canLogin = trimmed.isNotEmpty() && !loading

    // The guard stops a second request from the keyboard Go action while one is in flight. loading
    // is set before the launch so that the next recomposition disables the controls.
    fun submit() {
        if (!canLogin) return
        loading = true; error = null
        scope.launch {
            // The launch runs in the composition's scope, so it is cancelled if the screen leaves
            // composition. Ok leaves loading true because the screen is expected to go away
            // through onDone. Only Invalid and Failed reset loading and show an error.
            when (CabinetClient.login(trimmed)) {
                is CabinetClient.LoginResult.Ok -> { TokenStore.set(ctx, trimmed); onDone() }
                CabinetClient.LoginResult.Invalid -> { error = "Ключ не найден. Проверьте и попробуйте снова"; loading = false }
                CabinetClient.LoginResult.Failed -> { error = "Нет связи с сервером. Попробуйте ещё раз"; loading = false }
            }
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(p.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 44.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Together with the 1.3f weight at the bottom, this splits the spare height so the
            // content sits a little above centre.
            Spacer(Modifier.weight(1f))
            AuthRingAnim()
            Spacer(Modifier.height(22.dp))
            // LINQ wordmark, по центру
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "LIN",
                    color = p.onBg,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                )
                // The last letter takes the ring colour so that it matches the animation above.
                Text(
                    "Q",
                    color = AuthRing,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 6.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text("Вход", color = p.onBg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            Text(
                "Вставьте ключ доступа от вашего аккаунта",
                color = p.subtle,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(20.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(p.pillBg)
                    .padding(start = 14.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // KeyboardType.Password only changes the keyboard. With no visualTransformation,
                // the key stays visible. Multi-line lets long keys wrap, and Go calls submit.
                BasicTextField(
                    value = key,
                    onValueChange = { key = it; error = null },
                    enabled = !loading,
                    singleLine = false,
                    textStyle = TextStyle(p.onBg, fontSize = 15.sp, fontFamily = FontFamily.Monospace),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Go),
                    keyboardActions = KeyboardActions(onGo = { submit() }),
                    cursorBrush = SolidColor(p.onBg),
                    modifier = Modifier.weight(1f).padding(vertical = 14.dp),
                    decorationBox = { inner ->
                        Box {
                            // The hint is checked against the raw key, so a field holding only
                            // spaces hides the hint while login stays disabled.
                            if (key.isEmpty()) Text("ключ доступа", color = p.subtle, fontSize = 15.sp, fontFamily = FontFamily.Monospace)
                            inner()
                        }
                    },
                )
                // Paste replaces the whole key with the clipboard text. When readClipboard returns
                // null, both key and error are left unchanged.
                Text(
                    "Вставить",
                    color = p.onBg,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !loading) { ctx.readClipboard()?.let { key = it; error = null } }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
            // The error line appears only while error is non-null, which pushes the button down by
            // the message's height.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = AuthErr, fontSize = 12.sp, modifier = Modifier.fillMaxWidth())
            }

            Spacer(Modifier.height(22.dp))
            // The button keeps its active colours while loading, so "Входим…" stays highlighted.
            // It is clickable only when canLogin is true, which is false during loading.
            Text(
                if (loading) "Входим…" else "Войти",
                color = if (canLogin || loading) PrimaryInk else p.subtle,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (canLogin || loading) PrimaryBtn else p.pillBg)
                    .clickable(enabled = canLogin) { submit() }
                    .padding(vertical = 15.dp),
            )

            Spacer(Modifier.height(18.dp))
            // Нет аккаунта -> регистрация
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Нет аккаунта? ", color = p.subtle, fontSize = 14.sp)
                Text(
                    "Зарегистрироваться",
                    color = p.onBg,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !loading, onClick = onRegister)
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                )
            }

            Spacer(Modifier.height(10.dp))
            Text(
                "Потеряли ключ?",
                color = p.subtle,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = !loading) { Support.openBot(ctx, "recover") }
                    .padding(horizontal = 6.dp, vertical = 6.dp),
            )

            Spacer(Modifier.weight(1.3f))
        }
    }
}

/** Маленькое кольцо с медленным сдвигом угла и лёгким пульсом. */
@Composable
private fun AuthRingAnim() {
    // Both values share one infinite transition. breathe scales the ring between 0.94 and 1.06,
    // reversing every 2400 ms. sweep turns from 0 to 360 degrees linearly and restarts every 2600
    // ms. Because the periods differ, the pulse and the rotation drift out of phase.
    val transition = rememberInfiniteTransition(label = "auth")
    val breathe by transition.animateFloat(
        initialValue = 0.94f, targetValue = 1.06f,
        animationSpec = infiniteRepeatable(tween(2400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "br",
    )
    val sweep by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "sw",
    )
    // The scale is applied to the Box, so the whole Canvas drawing grows and shrinks together,
    // stroke width included.
    Box(Modifier.size(104.dp).scale(breathe), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(104.dp)) {
            // The stroke is centred on the arc's path, so the 6 dp inset keeps the 3 dp stroke,
            // which extends 1.5 dp outward, inside the canvas.
            val inset = 6.dp.toPx()
            val r = Rect(inset, inset, size.width - inset, size.height - inset)
            val stroke = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
            // The faint full circle is drawn first as a track, so the bright segment drawn next
            // lies on top of it.
            drawArc(AuthRing.copy(alpha = 0.4f), 0f, 360f, false, r.topLeft, r.size, style = stroke)
            // An 80° segment starts at sweep. Angles run clockwise from the 3 o'clock position.
            drawArc(AuthRing, sweep, 80f, false, r.topLeft, r.size, style = stroke)
        }
    }
}

/**
 * Returns the first clip item as trimmed text, or null when there is no clipboard service, no
 * clip, no item, or only blank text. For example, "  key  " gives "key" and "   " gives null.
 * coerceToText also turns non-text items such as URIs into text.
 */
private fun Context.readClipboard(): String? {
    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
    val clip = cm.primaryClip ?: return null
    if (clip.itemCount == 0) return null
    return clip.getItemAt(0).coerceToText(this)?.toString()?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Error message colour, used below the key field.
 */
internal val AuthErr = Color(0xFFE5705B)
/**
 * Accent colour shared by the ring, its faint track and the wordmark's last letter.
 */
internal val AuthRing = Color(0xFFC9CCD1)
