/*
 * Shows the signed-in account. The profile is loaded once per value of a reload key, and the
 * screen shows one of three views from two state values: the profile card, a retry prompt, or a
 * loading text. The profile card holds a login form. Saving goes through CabinetClient.setLogin
 * and, on success, updates the shown profile locally. A second button opens the web cabinet
 * through openCabinet. Every network call uses the token read once from TokenStore when the screen
 * enters composition. Errors from saving and from opening the cabinet share one message slot under
 * the login field.
 */
package com.garbebex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/** Личный кабинет: профиль, смена логина, веб-кабинет (оплата и продление), выход. */
@Composable
fun AccountScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    val p = LocalLinqPalette.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once and kept while this screen stays in composition, so a token changed elsewhere is
    // only picked up when the screen is entered again.
    val token = remember { TokenStore.get(ctx) }

    var profile by remember { mutableStateOf<CabinetClient.Profile?>(null) }
    var loadFailed by remember { mutableStateOf(false) }
    // Retry counter. Each increment changes the LaunchedEffect key, which cancels any running load
    // and starts a new one.
    var reload by remember { mutableIntStateOf(0) }
    LaunchedEffect(reload) {
        // Cleared first so that a retry shows the loading text instead of keeping the error view
        // while the request runs.
        loadFailed = false
        profile = CabinetClient.profile(token)
        // A null profile is the only failure signal, so this flag alone tells loading apart from
        // failure.
        loadFailed = profile == null
    }

    var login by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    Box(Modifier.fillMaxSize().background(p.bg)) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TextLink("← Назад", p.subtle, Modifier.align(Alignment.Start), onClick = onBack)
            Spacer(Modifier.height(16.dp))
            LinqWordmark()
            Spacer(Modifier.height(16.dp))
            Text("Личный кабинет", color = p.onBg, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(20.dp))

            // Local copy so the delegated state can be smart-cast, and so the click handlers below
            // capture the profile exactly as it was rendered.
            val pr = profile
            if (pr != null) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(p.pillBg)
                        .padding(14.dp),
                ) {
                    InfoRow("Логин", pr.login ?: "не задан")
                    InfoRow("Тариф", pr.plan)
                    InfoRow("Статус", pr.status)
                    InfoRow("Подписка", if (pr.active) "активна" else "не активна")
                    pr.expiresAt?.let {
                        // expiresAt is read as epoch milliseconds and formatted in the device's
                        // default time zone and locale. When it is null, the row is left out.
                        InfoRow("Действует до", SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it)))
                    }
                }
                Spacer(Modifier.height(20.dp))
                // Editing clears any earlier error, so an old message never stays under new input.
                LinqField(login, { login = it; err = null }, "новый логин", enabled = !saving)
                ErrorLine(err)
                Spacer(Modifier.height(12.dp))
                // The trimmed value is both the enable condition and what gets sent. "  bob " is
                // saved as "bob", and whitespace-only input keeps the button disabled.
                val norm = login.trim()
                LinqButton(if (saving) "Сохраняем…" else "Сохранить логин", norm.isNotEmpty() && !saving, saving) {
                    // Set before launching, so a second tap during the request finds the button
                    // disabled.
                    saving = true; err = null
                    scope.launch {
                        // On Ok, the profile is copied with the login returned by the server
                        // instead of being reloaded, and the field is emptied. The other outcomes
                        // leave the typed text in place so it can be edited.
                        when (val r = CabinetClient.setLogin(token, norm)) {
                            is CabinetClient.SetLoginResult.Ok -> { profile = pr.copy(login = r.login); login = "" }
                            CabinetClient.SetLoginResult.Taken -> err = "Ник занят — выберите другой"
                            CabinetClient.SetLoginResult.Invalid -> err = "3–32 символа: латиница, цифры, _ и -"
                            CabinetClient.SetLoginResult.Failed -> err = "Нет связи с сервером. Попробуйте ещё раз"
                        }
                        // Reached after every outcome, so the form always unlocks.
                        saving = false
                    }
                }
                Spacer(Modifier.height(12.dp))
                LinqButton("Оплатить или продлить в веб-кабинете", true, false) {
                    // Uses the same err as the login form, so a failed cabinet link shows its
                    // message under the login field.
                    scope.launch { if (!openCabinet(ctx, token)) err = "Нет связи с сервером. Попробуйте ещё раз" }
                }
            } else if (loadFailed) {
                ErrorLine("Нет связи с сервером. Попробуйте ещё раз")
                Spacer(Modifier.height(12.dp))
                // Changes the LaunchedEffect key, which triggers a fresh fetch.
                LinqButton("Повторить", true, false) { reload++ }
            } else {
                Text("Загрузка…", color = p.subtle, fontSize = 14.sp)
            }

            Spacer(Modifier.height(28.dp))
            // Placed outside the three state views, so logout is available while loading and after
            // a failed load.
            TextLink("Выйти", AuthErr, onClick = onLogout)
        }
    }
}

@Composable
private fun InfoRow(name: String, value: String) {
    val p = LocalLinqPalette.current
    // The name takes all spare width through weight, which pushes the value to the end of the row.
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(name, color = p.subtle, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = p.onBg, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
