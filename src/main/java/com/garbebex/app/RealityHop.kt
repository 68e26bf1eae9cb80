package com.garbebex.app

/** Параметры Reality-хопа. */
data class RealityHop(
    val tag: String,
    val address: String,
    val port: Int,
    val uuid: String,
    val sni: String,
    val publicKey: String,
    val shortId: String,
    val xhttpPath: String,
    val fingerprint: String = "chrome",
    val mode: String = "packet-up",
    /** Подпись хопа; по умолчанию пустая. */
    val label: String = "",
)
