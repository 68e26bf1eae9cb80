package com.garbebex.app

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Телеграм-бот поддержки. Сначала открывается tg://resolve, а если
 *  это не удалось — https-ссылка t.me. */
object Support {
    const val BOT = "helpdesk_example_bot"

    /**
     * Открыть бот с deep-link параметром start.
     */
    fun openBot(context: Context, start: String) {
        val tgUri = Uri.parse("tg://resolve?domain=$BOT&start=$start")
        val httpsUri = Uri.parse("https://t.me/$BOT?start=$start")
        // NEW_TASK allows starting from a context that is not an Activity.
        val tg = Intent(Intent.ACTION_VIEW, tgUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val https = Intent(Intent.ACTION_VIEW, httpsUri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try { context.startActivity(tg) } catch (_: Exception) {
            try { context.startActivity(https) } catch (_: Exception) {}
        }
    }
}
