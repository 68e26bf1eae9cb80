package com.garbebex.app

/**
 * Банковские, финтех-, государственные приложения и маркетплейсы, которые идут мимо VPN.
 */
object DirectApps {
    /**
     * Matching is by exact package ID, so a build with a different ID such as a beta needs its own
     * entry. A set literal drops duplicates without notice.
     */
    val PACKAGES: Set<String> = setOf(
        "ru.sberbankmobile",                  // СберБанк
        "ru.vtb24.mobilebanking.android",     // ВТБ
        "ru.alfabank.mobile.android",         // Альфа-Банк
        "com.idamob.tinkoff.android",         // Т-Банк
        "ru.gazprombank.android.mobilebank.app", // Газпромбанк
        "ru.raiffeisennews",                  // Райффайзенбанк
        "com.openbank",                       // Банк «Открытие»
        "ru.sovcomcard.halva.v1",             // Халва
        "logo.com.mbanking",
        "ru.rosbank.android.beta",            // Росбанк
        "ru.mkb.mobile",                      // МКБ
        "ru.letobank.Prometheus",             // Лето Банк
        "ru.simpls.brs2.mobbank",
        "ru.ozon.fintech.finance",            // Ozon Банк
        "com.yandex.bank",                    // Банк Яндекс
        "ru.rostel",                          // Ростелеком
        "ru.gosuslugi.goskey",                // ГосКлюч
        "com.gnivts.selfemployed",            // Мой налог
        "ru.fns.lkfl",                        // Налоги ФЛ (ЛК ФНС)
        "ru.nspk.mirpay",                     // Mir Pay
        "ru.nspk.sbpay",                      // SberPay
        "ru.yoo.money",                       // ЮMoney
        "com.wildberries.ru",                 // Wildberries
        "ru.ozon.app.android",                // Ozon
        "ru.yandex.taxi",                     // Яндекс Go
    )
}
