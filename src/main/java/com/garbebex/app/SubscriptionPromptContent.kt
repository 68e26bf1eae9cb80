/*
 * The body of a 300dp-wide rounded card telling the user a subscription is needed. It shows a
 * title, an explanation and two tappable text buttons. The caller owns the blocked state, and
 * setting it to false is how the card is dismissed: both buttons do this. Only "Открыть кабинет"
 * also calls onOpenAccount, so the account screen opens from that button alone.
 */
package com.garbebex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Содержимое окна «нужна подписка». */
@Composable
internal fun SubscriptionPromptContent(
    palette: LinqPalette,
    onOpenAccount: () -> Unit,
    blocked: MutableState<Boolean>,
) {
    // Modifier order matters here. clip comes before background so the fill gets rounded corners,
    // and padding comes last so the 24dp inset sits inside the coloured area.
    Column(
        modifier = Modifier
            .width(300.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(palette.pillBg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Нужна подписка", color = palette.onBg, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text(
            "Оформите или продлите подписку в личном кабинете, чтобы подключиться.",
            color = palette.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // The button colours come from PrimaryInk and PrimaryBtn, not from the palette, so they do
        // not follow palette changes.
        Text(
            "Открыть кабинет",
            color = PrimaryInk,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(PrimaryBtn)
                .clickable {
                    // blocked is cleared before onOpenAccount runs, so the prompt is already
                    // marked dismissed when the callback starts.
                    blocked.value = false
                    onOpenAccount()
                }
                .padding(vertical = 13.dp),
        )
        Spacer(Modifier.height(8.dp))
        // "Закрыть" only clears blocked and calls nothing else. It has no background, so only the
        // ripple is clipped to the rounded shape, and the padding after clickable keeps the 11dp
        // margins tappable.
        Text(
            "Закрыть", color = palette.subtle, fontSize = 14.sp, textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .clickable { blocked.value = false }
                .padding(vertical = 11.dp),
        )
    }
}
