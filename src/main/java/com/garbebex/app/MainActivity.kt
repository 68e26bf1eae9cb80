/*
 * Hosts the app's screen flow in Compose. The activity passes an auto-connect flag into LinqApp,
 * which picks sign-in, onboarding, the forced-update gate, the account screen or the main connect
 * screen. LinqScreen polls the static state of LinqVpnService every 250 ms and draws the button,
 * caption and status pill from that integer (0 off, 1 connected, 2 reconnecting, 3 connecting, 4
 * checking). Taps and auto-connect both go through toggle. It debounces, asks the cabinet about
 * the subscription, may wait out an activation window and refreshes the stored config and update
 * manifest. Only then does it request VPN consent or start the service with an ACTION_CONNECT
 * intent.
 */
package com.garbebex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Единственная активити: экран LinqApp; AUTO_CONNECT (из плитки) просит подключиться. */
class MainActivity : ComponentActivity() {
    /**
     * Held outside composition so both onCreate and onNewIntent can raise it. LinqScreen uses its
     * value as a LaunchedEffect key and resets it to false once handled, so each request is acted
     * on at most once.
     */
    private val autoConnect = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an explicit true extra sets the flag; an intent without the extra leaves it as it
        // is.
        if (intent?.getBooleanExtra(EXTRA_AUTO_CONNECT, false) == true) autoConnect.value = true
        // The same MutableState instance is handed down, so later writes from onNewIntent reach
        // the running composition without calling setContent again.
        setContent { LinqTheme { LinqApp(autoConnect) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Runs when the activity already exists and receives another intent. It only ever raises
        // the flag and leaves the reset to LinqScreen.
        if (intent.getBooleanExtra(EXTRA_AUTO_CONNECT, false)) autoConnect.value = true
    }

    companion object {
        /**
         * Intent extra key read in onCreate and onNewIntent; a boolean true under it asks for a
         * connect.
         */
        const val EXTRA_AUTO_CONNECT = "com.garbebex.app.AUTO_CONNECT"
    }
}

/**
 * Top-level router that chooses the screen from loggedIn, then updRequired, then showAccount. Each
 * branch returns early, so only one of auth, update gate, account or main screen is composed at a
 * time.
 */
@Composable
fun LinqApp(autoConnect: MutableState<Boolean>) {
    val context = LocalContext.current
    // Initialised from TokenStore only when first composed or restored. After that only the auth
    // callbacks and logout change it.
    var loggedIn by rememberSaveable { mutableStateOf(TokenStore.get(context) != null) }
    if (!loggedIn) {
        // Reachable only while logged out; switches between onboarding and the sign-in screen.
        var registering by rememberSaveable { mutableStateOf(false) }
        if (registering) {
            // The first lambda marks the user as logged in, the second returns to the sign-in
            // branch.
            OnboardingScreen(
                { loggedIn = true },
                { registering = false },
            )
        } else {
            // The first lambda marks the user as logged in, the second opens onboarding.
            AuthScreen(
                { loggedIn = true },
                { registering = true },
            )
        }
        // The early return keeps the update effects below from starting before sign-in.
        return
    }
    // Обязательное обновление: манифест хранится в ConfigStore и обновляется в фоне при запуске,
    // при подключении и по таймеру, пока обновление требуется.
    var forcedUpdate by remember { mutableStateOf<StageConfigs.UpdateInfo?>(null) }
    // Two writes in sequence: the cached decision applies at once, then the result of the network
    // refresh replaces it. If that result is null, the gate opens again.
    LaunchedEffect(Unit) {
        forcedUpdate = StageConfigs.forcedUpdateFromStore(context) // сразу из кэша
        forcedUpdate = refreshUpdateManifest(context) // затем с сервера
    }
    // Saved across recreation so the account screen stays open after rotation; it is honoured both
    // under the update gate and on the normal path.
    var showAccount by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition from the build's version code and the latest forcedUpdate.
    // It serves both as the gate and as the key of the polling effect below.
    val updRequired = StageConfigs.updateRequired(BuildConfig.VERSION_CODE, forcedUpdate)
    // Пока обновление обязательно — перепроверяем манифест каждые 30 с.
    LaunchedEffect(updRequired) {
        // Because the effect is keyed on updRequired, Compose cancels a running loop when the
        // value turns false and starts a fresh one when it turns true again.
        if (!updRequired) return@LaunchedEffect
        while (true) {
            // Waiting before fetching avoids a second request right after the one made by the
            // effect above on entry.
            delay(30_000)
            // A refresh that lifts the requirement recomposes with updRequired false, which
            // cancels this loop.
            forcedUpdate = refreshUpdateManifest(context)
        }
    }
    if (updRequired) {
        if (showAccount) { // кабинет доступен и при обязательном обновлении
            AccountScreen(
                { showAccount = false },
                { logout(context, { showAccount = it }, { loggedIn = false }) },
            )
        } else {
            // The non-null assertion assumes forcedUpdate is set whenever updRequired is true.
            val updater = rememberUpdater(forcedUpdate!!)
            // The second argument opens the account screen from the gate.
            ForceUpdateScreen(updater, { showAccount = true })
        }
        return
    }
    // Normal path, reached only when signed in and no update is required.
    if (showAccount) {
        AccountScreen(
            { showAccount = false },
            { logout(context, { showAccount = it }, { loggedIn = false }) },
        )
    } else {
        // onConfigRefreshed lets a connect attempt write back the manifest it fetched, which can
        // move this router to the update gate on the next recomposition.
        LinqScreen(
            onAccount = { showAccount = true },
            autoConnect = autoConnect,
            forcedUpdate = forcedUpdate,
            onConfigRefreshed = { info -> forcedUpdate = info }, // manifest обновился вместе с конфигом при коннекте
        )
    }
}

/**
 * Shared by both account-screen branches. After the disconnect intent and the store wipes, the
 * callbacks close the account screen and set loggedIn false, which shows the sign-in branch.
 */
private fun logout(
    context: Context,
    setShowAccount: (Boolean) -> Unit,
    setLoggedOut: () -> Unit,
) {
    // Сначала рвём туннель, затем стираем конфиг и токен.
    context.startService(Intent(context, LinqVpnService::class.java).setAction(LinqVpnService.ACTION_DISCONNECT))
    // With the token gone, a fresh start of LinqApp also begins at sign-in, since loggedIn is
    // initialised from TokenStore.
    ConfigStore.clear(context); TokenStore.clear(context); setShowAccount(false); setLoggedOut()
}

/**
 * Main connect screen. It mirrors the service's static state through polling and keeps the
 * connect-flow flags (checkingSub, activating, renewalWarn, activationSlow) as local Compose
 * state. Getters and setters for those flags are passed into toggle, which runs its network work
 * in this screen's coroutine scope. The selected stage lives here and is read by toggle only at
 * the moment it connects.
 */
@Composable
private fun LinqScreen(
    onAccount: () -> Unit,
    autoConnect: MutableState<Boolean>,
    forcedUpdate: StageConfigs.UpdateInfo? = null,
    onConfigRefreshed: (StageConfigs.UpdateInfo?) -> Unit = {},
) {
    val palette = LocalLinqPalette.current
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // Необязательное обновление — баннер и оверлей; обязательное перехватывает LinqApp.
    val updateAvailable = StageConfigs.updateAvailable(BuildConfig.VERSION_CODE, forcedUpdate)
    // Created only while an optional update is available; the banner and the overlay are both
    // shown only while it is non-null.
    val updater = if (updateAvailable && forcedUpdate != null) rememberUpdater(forcedUpdate) else null
    // Опрашиваем статическое состояние сервиса каждые 250 мс.
    var state by remember { mutableIntStateOf(LinqVpnService.state.get()) }
    var stalled by remember { mutableStateOf(false) } // сервис сообщил о зависшем подключении
    LaunchedEffect(Unit) {
        while (true) {
            // Both values come from static holders on LinqVpnService, so the UI reflects a change
            // at most about 250 ms late.
            state = LinqVpnService.state.get()
            stalled = LinqVpnService.connectStalled.get()
            delay(250)
        }
    }

    // The default stage is STAGE_FULL. It is passed to the service as the EXTRA_STAGE extra on connect.
    var stage by rememberSaveable { mutableStateOf(StageConfigs.STAGE_FULL) }
    // Состояние берём напрямую из сервиса — единый источник правды.
    val disconnected = state == 0
    // Only states 0 and 3 are named here. States 1, 2 and 4 count as not disconnected, and toggle
    // treats a tap in them as a disconnect request.
    val connecting = state == 3

    // Handles the result of the system VPN consent dialog. On approval it connects with the stage
    // current at that moment; on refusal it shows a toast, and the user can simply tap again.
    val vpnLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) startVpn(context, stage)
        else Toast.makeText(context, "Для защиты нужно разрешение VPN — нажмите ещё раз", Toast.LENGTH_LONG).show()
    }

    // Время последнего тапа — для защиты от двойного нажатия.
    var lastTapAt by remember { mutableLongStateOf(0L) }

    // Проверка подписки перед подключением: неактивна — диалог блокировки, сервис не стартуем.
    val scope = rememberCoroutineScope()
    var checkingSub by remember { mutableStateOf(false) }   // идёт запрос подписки
    var renewalWarn by remember { mutableStateOf(false) }   // подписка неактивна — диалог
    // Активация после оплаты: «Активация…» до готовности/блокировки/локального таймаута.
    var activating by remember { mutableStateOf(false) }
    var activationSlow by remember { mutableStateOf(false) } // таймаут — «почти готово»

    // Автоподключение по внешнему запросу: флаг гасится сразу, подключаемся только из выключенного состояния.
    LaunchedEffect(autoConnect.value) {
        // Compose restarts this effect whenever the flag changes. The false case exits at once,
        // including the restart caused by the reset below.
        if (!autoConnect.value) return@LaunchedEffect
        // Reset before any work so that a later request changes the key and fires the effect
        // again.
        autoConnect.value = false
        // These values are the ones captured when the effect started. A request that arrives while
        // connected or busy is dropped, not deferred.
        if (disconnected && !checkingSub && !activating) {
            // Same call as a button tap, with a 360 s activation window and a 4 s poll interval;
            // it still passes through the 500 ms debounce inside toggle.
            toggle(connecting, haptic, disconnected, context, scope, { lastTapAt }, { lastTapAt = it }, { activating }, { activating = it }, { checkingSub }, { checkingSub = it }, 360_000L, 4000L, { renewalWarn = it }, { activationSlow = it }, onConfigRefreshed, vpnLauncher, { stage })
        }
    }

    // Аптайм соединения: отсчёт от connectedSinceMs сервиса; тикаем раз в секунду, пока он не ноль.
    var connectedSinceMs by remember { mutableLongStateOf(LinqVpnService.connectedSinceMs.get()) }
    // Clock for the uptime display; it only advances while connectedSinceMs is non-zero.
    var nowMs by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Re-read on every state change, so a new connection restarts the count. When the service
    // reports zero, the ticking loop below stops.
    LaunchedEffect(state) { connectedSinceMs = LinqVpnService.connectedSinceMs.get() }
    // Keyed on connectedSinceMs, so each new start time restarts the loop.
    LaunchedEffect(connectedSinceMs) {
        while (connectedSinceMs != 0L) {
            nowMs = SystemClock.elapsedRealtime()
            delay(1000)
        }
    }
    // Example: connectedSinceMs 10 000 and nowMs 135 500 give 125 s, shown as 2:05. The clamp
    // covers the first frame after a new start time, when nowMs can still be older than it.
    val uptimeSec = if (connectedSinceMs != 0L) {
        ((nowMs - connectedSinceMs) / 1000).coerceAtLeast(0)
    } else 0L

    // Цвет акцента по состоянию сервиса.
    val targetAccent = when (state) {
        // State 4 reuses the connecting accent. Any value not listed, including 0, falls back to
        // AccentOff.
        1 -> AccentConnected
        2 -> AccentReconnecting
        3 -> AccentConnecting
        4 -> AccentConnecting // «Проверка соединения…» — как при подключении
        else -> AccentOff
    }
    // Animated over 550 ms so state changes fade. The ring, glow, radar rings and status dot all
    // use this animated value.
    val accent by animateColorAsState(targetAccent, tween(550), label = "accent")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.bg),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 32.dp, vertical = 44.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.height(20.dp))

            // Марка; долгое нажатие в выключенном состоянии переключает stage между 1 и 2.
            Wordmark(palette.onBg, onLongPress = {
                if (disconnected) {
                    // Only allowed while off, so a running tunnel keeps the stage it started with.
                    // Any value other than STAGE_FULL switches back to STAGE_FULL.
                    stage = if (stage == StageConfigs.STAGE_FULL) StageConfigs.STAGE_ONLY_A else StageConfigs.STAGE_FULL
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                }
            })

            // Баннер доступного обновления.
            if (updater != null) {
                Spacer(Modifier.height(18.dp))
                UpdateBanner(updater)
            }

            // Weights 1 and 1.4 split the leftover height, which places the button a little above
            // the middle of the free space.
            Spacer(Modifier.weight(1f))

            // Живая кнопка по центру — сердце экрана
            ConnectButton(
                state = state,
                accent = accent,
                palette = palette,
                onClick = {
                    toggle(connecting, haptic, disconnected, context, scope, { lastTapAt }, { lastTapAt = it }, { activating }, { activating = it }, { checkingSub }, { checkingSub = it }, 360_000L, 4000L, { renewalWarn = it }, { activationSlow = it }, onConfigRefreshed, vpnLauncher, { stage })
                },
            )

            Spacer(Modifier.height(30.dp))

            // Подпись действия под кнопкой; высота фиксирована, чтобы вёрстка не прыгала при смене текста.
            val actionText: Pair<String, Color> = when {
                // Checked in order: activating and checkingSub override everything. A stalled,
                // non-off connection offers disconnecting in the reconnecting colour. States 2, 3
                // and 4 without a stall show an empty caption.
                activating -> "Активация…" to palette.subtle
                checkingSub -> "Проверка подписки…" to palette.subtle
                stalled && state != 0 -> "Отключить" to AccentReconnecting
                state == 0 -> "Подключить" to CaptionConnect
                state == 1 -> "Отключить" to AccentConnected
                else -> "" to palette.onBg
            }
            Text(
                actionText.first,
                color = actionText.second,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.height(24.dp),
            )

            Spacer(Modifier.height(10.dp))

            // Статус соединения с аптаймом
            StatusPill(state = state, accent = accent, palette = palette, uptimeSeconds = uptimeSec, stalled = stalled)

            Spacer(Modifier.weight(1.4f))

            // Ссылка на системные настройки VPN (постоянная защита)
            Text(
                text = "Постоянная защита",
                color = palette.subtle,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { openVpnSettings(context) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            )
        }

        // Иконка личного кабинета — в правом верхнем углу, под статус-баром.
        Icon(
            painter = painterResource(R.drawable.ic_account),
            contentDescription = "Личный кабинет",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 8.dp, end = 8.dp)
                .clip(CircleShape)
                .clickable { onAccount() }
                .padding(8.dp)
                .size(30.dp),
            tint = palette.subtle,
        )

        // Подписка неактивна — диалог со ссылкой в личный кабинет.
        if (renewalWarn) {
            // Dismissing only hides the dialog; toggle has already cleared the stored config
            // before raising this flag.
            Dialog(onDismissRequest = { renewalWarn = false }) {
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(palette.pillBg)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Подписка не активна", color = palette.onBg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Продлите подписку в личном кабинете, чтобы подключиться.",
                        color = palette.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    // The button closes the dialog and calls onAccount, which opens the account
                    // screen in LinqApp.
                    Text(
                        "Личный кабинет",
                        color = PrimaryInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(PrimaryBtn)
                            .clickable {
                                renewalWarn = false
                                onAccount()
                            }
                            .padding(vertical = 13.dp),
                    )
                }
            }
        }

        // Активация затянулась — мягкое окно вместо ошибки.
        if (activationSlow) {
            // Shown only when the activation window in toggle runs out without the cabinet
            // reporting ready. Closing it leaves the tunnel off, and the next tap starts a fresh
            // subscription check.
            Dialog(onDismissRequest = { activationSlow = false }) {
                Column(
                    modifier = Modifier
                        .width(300.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(palette.pillBg)
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Почти готово", color = palette.onBg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Активация занимает чуть больше времени. Попробуйте подключиться через минуту.",
                        color = palette.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(
                        "Понятно",
                        color = PrimaryInk,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(PrimaryBtn)
                            .clickable { activationSlow = false }
                            .padding(vertical = 13.dp),
                    )
                }
            }
        }

        // Оверлей необязательного обновления.
        if (updater != null) UpdateOverlay(updater)
    }

}

/**
 * Марка: «LIN» цветом текста и «Q» фирменным цветом. Долгое нажатие вызывает onLongPress,
 * видимых подсказок нет.
 */
@Composable
private fun Wordmark(onBg: Color, onLongPress: () -> Unit) {
    // The long-press detector covers the whole row, so either part of the mark triggers it; plain
    // taps do nothing.
    Row(
        modifier = Modifier.pointerInput(Unit) { detectTapGestures(onLongPress = { onLongPress() }) },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("LIN", color = onBg, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
        Text("Q", color = BrandColor, fontSize = 26.sp, fontWeight = FontWeight.Bold, letterSpacing = 6.sp)
    }
}

/** Кнопка подключения. 0 — статичное кольцо; 3 и 4 — бегущая дуга; 1 — кольцо с галочкой;
 *  во всех состояниях, кроме 0, — свечение и расходящиеся кольца. При нажатии кнопка сжимается. */
@Composable
private fun ConnectButton(
    state: Int,
    accent: Color,
    palette: LinqPalette,
    onClick: () -> Unit,
) {
    // Checking and connecting share the running arc and the faster breathing. Connected only
    // brightens and thickens the ring and adds the check mark.
    val checking = state == 4 // «Проверка соединения…» — анимация как при подключении
    val active = state == 3 || checking
    val connected = state == 1
    // busy covers every non-zero state, including reconnecting, and switches on the glow and the
    // radar rings.
    val busy = state != 0
    // One infinite transition drives breathe, radar and spin; they keep animating even while the
    // parts that draw them are switched off.
    val transition = rememberInfiniteTransition(label = "btn")
    // «Дыхание» кнопки — плавное, без рывков. Быстрее при подключении.
    val breathe by transition.animateFloat(
        initialValue = 0.92f, targetValue = 1.10f,
        animationSpec = infiniteRepeatable(
            tween(if (active) 900 else 2200, easing = FastOutSlowInEasing),
            RepeatMode.Reverse,
        ),
        label = "breathe",
    )
    // Фаза расходящихся колец: от 0 до 1 за 1,9 с, по кругу.
    val radar by transition.animateFloat(
        initialValue = 0f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1900, easing = LinearEasing), RepeatMode.Restart),
        label = "pulse",
    )
    // Бегущая дуга при подключении — оборот за 1,1 с.
    val spin by transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing), RepeatMode.Restart),
        label = "sweep",
    )

    // Кнопка слегка сжимается, пока её держат.
    val interaction = remember { MutableInteractionSource() }
    // The pressed state comes from the same interaction source passed to clickable, so the scale
    // follows the finger while indication is null and no ripple is drawn.
    val pressed by interaction.collectIsPressedAsState()
    val pressScale by animateFloatAsState(if (pressed) 0.93f else 1f, tween(120), label = "press")

    // The 260 dp outer box gives room for the glow and radar rings, which reach up to about 133 dp
    // from the centre, well beyond the 75 dp radius of the button.
    Box(modifier = Modifier.size(260.dp), contentAlignment = Alignment.Center) {
        // Сцена: мягкий радиальный свет + расходящиеся кольца, пока сервис не выключен
        Canvas(modifier = Modifier.fillMaxSize()) {
            val c = center
            // Reference radius in pixels. The glow radius is 1.7 × base × breathe, that is about
            // 110 dp at breathe 0.92 and 131 dp at 1.10.
            val base = 70.dp.toPx()
            if (busy) {
                // мягкое свечение «за» кнопкой
                val glow = base * 1.7f * breathe
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(accent.copy(alpha = 0.18f), accent.copy(alpha = 0f)),
                        center = c, radius = glow,
                    ),
                    radius = glow, center = c,
                )
                // два кольца, расходятся и гаснут со смещением по фазе
                repeat(2) { i ->
                    val p = ((radar + i / 2f) % 1f)
                    // The radius grows from base to 1.9 × base as p goes from 0 to 1, while alpha
                    // falls from 0.16 to 0; p 0.5 gives 1.45 × base at alpha 0.08. The second ring
                    // lags by half a cycle, so at radar 0.7 its p is 0.2 (1.2 mod 1).
                    val r = base * (1f + p * 0.9f)
                    val a = (1f - p) * 0.16f
                    drawCircle(
                        color = accent.copy(alpha = a),
                        radius = r, center = c,
                        style = Stroke(width = 1.5.dp.toPx()),
                    )
                }
            }
        }

        // Кнопка-ядро + сама сцена кольца/галочки
        Box(
            modifier = Modifier
        .size(150.dp)
        .scale(pressScale)
                .clip(CircleShape)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClickLabel = when (state) {
                        // Accessibility label for the click. States 2, 3 and 4 get a neutral label
                        // because what a tap does there depends on toggle.
                        0 -> "Подключить"
                        1 -> "Отключить"
                        else -> "Статус подключения"
                    },
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // Кольцо + галочка — единая сцена
            Canvas(modifier = Modifier.size(150.dp)) {
                // With a 16 dp inset on every side, the arcs in this 150 dp canvas trace a 118 dp
                // circle, and the stroke is centred on that path.
                val stroke = 3.dp.toPx()
                val pad = 16.dp.toPx()
                val arcSize = Size(size.width - pad * 2, size.height - pad * 2)
                val arcOffset = Offset(pad, pad)
                // тонкий трек — кольцо видно всегда, даже в выключенном состоянии
                drawArc(
                    color = accent.copy(alpha = if (connected) 0.9f else if (busy) 0.55f else 0.5f),
                    startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = arcOffset, size = arcSize,
                    style = Stroke(width = if (connected) 3.5.dp.toPx() else stroke, cap = StrokeCap.Round),
                )
                // The quarter arc starts at the spin angle, measured clockwise from three o'clock.
                // At spin 180 it covers 180° to 270°.
                if (active) {
                    // Бегущая дуга в четверть кольца
                    drawArc(
                        color = accent, startAngle = spin, sweepAngle = 90f, useCenter = false,
                        topLeft = arcOffset, size = arcSize,
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                }
                if (connected) {
                    // Галочка в центре кнопки
                    val w = 3.5.dp.toPx()
                    // The points are fractions of the canvas size, so the mark scales with the
                    // button. The three points make two strokes: a short one down and right, then
                    // a longer one up and right.
                    val check = Path().apply {
                        moveTo(size.width * 0.415f, size.height * 0.505f)
                        lineTo(size.width * 0.475f, size.height * 0.565f)
                        lineTo(size.width * 0.59f, size.height * 0.44f)
                    }
                    drawPath(check, color = accent, style = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round))
                }
            }
        }
    }
}

/** Статус текстом в пилюле с цветной точкой. */
@Composable
private fun StatusPill(state: Int, accent: Color, palette: LinqPalette, uptimeSeconds: Long, stalled: Boolean) {
    // Зависшее подключение перекрывает промежуточные состояния.
    val label = when {
        // The stall text replaces states 2, 3 and 4, and any unknown value. When the tunnel is off
        // or connected, the normal label still shows.
        stalled && state != 0 && state != 1 -> "Не удаётся подключиться к серверу"
        state == 0 -> "Выключено"
        state == 1 -> "Подключено · ${fmtDuration(uptimeSeconds)}"
        state == 2 -> "Переподключение — трафик заблокирован"
        state == 3 -> "Подключение…"
        state == 4 -> "Проверка соединения…"
        else -> ""
    }
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(palette.pillBg)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Точка: при подключённом — StatusActive, иначе цвет акцента.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (state == 1) StatusActive else accent),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = palette.onBg,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Minutes are not folded into hours, so 3725 s gives 62:05; seconds are always padded to two
 * digits.
 */
private fun fmtDuration(sec: Long): String {
    val m = sec / 60; val s = sec % 60
    return "%d:%02d".format(m, s)
}

/** Подтянуть свежий конфиг из кабинета (манифест обновления приходит в нём же) и вернуть
 *  решение по обновлению из сохранённого манифеста. */
private suspend fun refreshUpdateManifest(context: Context): StageConfigs.UpdateInfo? {
    // Without a token nothing is fetched, and the caller gets the stored decision unchanged.
    val token = TokenStore.get(context) ?: return StageConfigs.forcedUpdateFromStore(context)
    // A null result or a body that parseRemote rejects leaves the store untouched. The body is
    // saved only after it parses.
    CabinetClient.vpnConfig(token, 6000)?.let { body ->
        StageConfigs.parseRemote(body)?.let {
            ConfigStore.set(context, body)
            StageConfigs.recordConfigManifest(context, it)
        }
    }
    // Always re-read from the store, so the caller gets the newest saved decision whether or not
    // this fetch succeeded.
    return StageConfigs.forcedUpdateFromStore(context)
}

private fun startVpn(context: Context, stage: Int) {
    // Connect request carrying the chosen stage under EXTRA_STAGE.
    val intent = Intent(context, LinqVpnService::class.java)
        .setAction(LinqVpnService.ACTION_CONNECT)
        .putExtra(LinqVpnService.EXTRA_STAGE, stage)
    // From Android 8.0 a service started this way must go through startForegroundService, which
    // obliges it to call startForeground soon after; older versions use plain startService.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
}

/** Открыть системные настройки VPN; если экран недоступен — пробуем следующий, вплоть до общих настроек. */
private fun openVpnSettings(context: Context) {
    // Tried in order, from the VPN-specific screens to the general settings screen. The first
    // startActivity that does not throw ends the loop; if all three throw, nothing happens.
    for (action in listOf(Settings.ACTION_VPN_SETTINGS, "android.net.vpn.SETTINGS", Settings.ACTION_SETTINGS)) {
        try {
            // NEW_TASK lets the activity start from any Context, not only from an activity.
            context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        } catch (_: Exception) {
        }
    }
}

/** The last connect attempt, which a cancelling tap during activation stops. */
private var activationJob: Job? = null

/**
 * Переключатель VPN: вызывается нажатием на кнопку и автоподключением.
 */
private fun toggle(
    connecting: Boolean,
    haptic: HapticFeedback,
    disconnected: Boolean,
    context: Context,
    scope: CoroutineScope,
    lastTapAt: () -> Long,
    setLastTap: (Long) -> Unit,
    activating: () -> Boolean,
    setActivating: (Boolean) -> Unit,
    checkingSub: () -> Boolean,
    setCheckingSub: (Boolean) -> Unit,
    maxActivation: Long,
    pollMs: Long,
    setRenewalWarn: (Boolean) -> Unit,
    setActivationSlow: (Boolean) -> Unit,
    setConfigInfo: (StageConfigs.UpdateInfo?) -> Unit,
    vpnLauncher: ActivityResultLauncher<Intent>,
    currentStage: () -> Int,
) {
    // Защита от двойного тапа: второй тап в пределах 500 мс игнорируется.
    val now = SystemClock.elapsedRealtime()
    // elapsedRealtime is monotonic, so a wall-clock change cannot skew the 500 ms window. The
    // debounce runs before every other check, cancellation included.
    if (now - lastTapAt() < 500) return
    // Recorded before the state checks, so a tap that is ignored further down still starts a new
    // 500 ms window.
    setLastTap(now)
    // Идёт активация — тап её отменяет.
    if (activating()) {
        // Cancels the activation wait and its polling loop, so a connect tap right after starts
        // the only loop.
        setActivating(false)
        // Cancelling stops the coroutine at its next suspension, normally the delay in the polling
        // loop. Clearing activating first also makes the loop's own check exit.
        activationJob?.cancel()
        return
    }
    // Taps while connecting (state 3) are ignored; states 1, 2 and 4 count as not disconnected and
    // fall through to DISCONNECT.
    if (connecting || checkingSub()) return
    // Haptic feedback fires only for taps that go on to disconnect or to start a connect.
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    if (!disconnected) {
        // Выключение — без проверок.
        context.startService(Intent(context, LinqVpnService::class.java).setAction(LinqVpnService.ACTION_DISCONNECT))
        return
    }
    // Включение — сначала спросить личный кабинет о подписке.
    setCheckingSub(true)
    // Kept in a top-level variable so a later tap can cancel it even from a new composition; each
    // connect attempt overwrites the previous reference.
    activationJob = scope.launch {
        val token = TokenStore.get(context)
        // No token, or a null answer from the cabinet, leaves s null. A null s skips both
        // subscription branches, and the connect goes ahead.
        var s = token?.let { CabinetClient.subscription(it, 6000) }
        if (s != null && !s.active) {
            // Подписка неактивна: стираем конфиг и показываем блок.
            ConfigStore.clear(context)
            // checkingSub is cleared so the caption falls back to its off text behind the dialog.
            setCheckingSub(false); setRenewalWarn(true); return@launch
        }
        // Активация после оплаты: пока ready=false — «Активация…» с опросом кабинета
        // до готовности или до истечения окна активации.
        if (s != null && s.active && !s.ready) {
            // Hands the caption over from the check to the activation state; the cancel branch at
            // the top of toggle only looks at activating.
            setCheckingSub(false)
            setActivating(true)
            // With maxActivation 360 000 ms and pollMs 4000 ms, the cabinet is polled at most
            // about 90 times, fewer if the requests themselves take time.
            val deadline = SystemClock.elapsedRealtime() + maxActivation
            var ready = false
            while (SystemClock.elapsedRealtime() < deadline) {
                delay(pollMs)
                if (!activating()) return@launch // отменили тапом
                // Each poll replaces s, so the checks below always see the latest answer.
                s = token?.let { CabinetClient.subscription(it, 6000) }
                if (s != null && !s.active) {
                    // Подписка погасла посреди активации — блок, не подключаем.
                    setActivating(false)
                    ConfigStore.clear(context)
                    setRenewalWarn(true)
                    return@launch
                }
                // A null answer counts as ready, so a failed poll ends the wait and the connect
                // proceeds.
                if (s == null || s.ready) { ready = true; break }
            }
            // Checked again after the loop because a cancelling tap can land during the last delay
            // or request.
            if (!activating()) return@launch
            setActivating(false)
            if (!ready) {
                // Окно вышло — локальный таймаут, подключение не стартуем.
                setActivationSlow(true)
                return@launch
            }
            // Back to the checking caption for the config fetch that follows.
            setCheckingSub(true)
        }
        // Сперва подтянуть свежий конфиг, потом поднимать туннель.
        if (token != null) CabinetClient.vpnConfig(token, 6000)?.let { body ->
            StageConfigs.parseRemote(body)?.let {
                // Saved only when parseRemote accepts the body. A rejected body still reaches the
                // manifest check below, which then reads the previously stored manifest.
                ConfigStore.set(context, body)
                StageConfigs.recordConfigManifest(context, it)
            }
            // Вместе с конфигом пришёл свежий манифест — обновляем решение по обновлению.
            val info = StageConfigs.forcedUpdateFromStore(context)
            // Pushes the decision up to LinqApp so the router can switch to the update gate.
            setConfigInfo(info)
            // Эта версия больше не допускается — не подключаем, гейт обновления покажется сам.
            if (StageConfigs.updateRequired(BuildConfig.VERSION_CODE, info)) {
                setCheckingSub(false)
                return@launch
            }
        }
        // Reached when there is no token, when the config fetch returned null, or when this
        // version is still allowed. The stage is read only now, so a long-press during the check
        // still takes effect.
        setCheckingSub(false)
        proceedConnect(context, vpnLauncher, currentStage())
    }
}

/** Запросить разрешение VPN, если его ещё нет, иначе сразу поднять туннель. */
private fun proceedConnect(
    context: Context,
    vpnLauncher: ActivityResultLauncher<Intent>,
    stage: Int,
) {
    // prepare returns null when the app already holds VPN consent, and the service then starts
    // directly. Otherwise the returned intent opens the system consent dialog, and vpnLauncher in
    // LinqScreen handles its result.
    VpnService.prepare(context)?.let { vpnLauncher.launch(it) } ?: startVpn(context, stage)
}
