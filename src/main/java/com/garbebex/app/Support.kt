package com.garbebex.app

/** Телеграм-бот поддержки. Сначала открывается tg://resolve, а если
 *  это не удалось — https-ссылка t.me. */
object Support {
    const val BOT = "helpdesk_example_bot"

    /**
     * Открыть бот с deep-link параметром start.
     */
    fun openBot(context: android.content.Context, start: String) {
        val tgUri = android.net.Uri.parse("tg://resolve?domain=$BOT&start=$start")
        val httpsUri = android.net.Uri.parse("https://t.me/$BOT?start=$start")
        // NEW_TASK allows starting from a context that is not an Activity.
        val tg = android.content.Intent(android.content.Intent.ACTION_VIEW, tgUri)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        val https = android.content.Intent(android.content.Intent.ACTION_VIEW, httpsUri)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        try { context.startActivity(tg) } catch (_: Exception) {
            try { context.startActivity(https) } catch (_: Exception) {}
        }
    }
}
