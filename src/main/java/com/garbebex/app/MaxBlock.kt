package com.garbebex.app

/** Домены, хосты и подсеть Max для правил маршрутизации. */
object MaxBlock {
    /** Суффиксы доменов: матчатся вместе с поддоменами. */
    val DOMAIN_SUFFIXES = listOf(
        "oneme.ru",
        "max.ru",
        "apptracer.ru",
    )

    /** Хосты, которые матчатся только целиком. */
    val EXACT_HOSTS = listOf(
        "calls.okcdn.ru",
        "iv.okcdn.ru",
    )

    val CIDRS = listOf(
        "155.212.192.0/20",
    )

    /** Правила доменов: "domain:" для суффиксов и "full:" для точных хостов. */
    fun routingDomains(): List<String> =
        DOMAIN_SUFFIXES.map { "domain:$it" } + EXACT_HOSTS.map { "full:$it" }
}
