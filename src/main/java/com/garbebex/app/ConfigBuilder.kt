/*
 * Builds the core's JSON config string from a list of outbounds plus a routing section. chain
 * turns each hop into a VLESS outbound over xhttp with REALITY and orders them so the last hop
 * comes first and becomes the default. freedom yields only the direct and block outbounds. Both go
 * through config, which adds the optional rules that send matching traffic to the block outbound.
 */
package com.garbebex.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * JSON-конфиг встроенного Xray-ядра. Исходящий по умолчанию — первый в списке outbounds:
 * для цепочки это последний хоп (через него трафик выходит), для стадии 0 — freedom.
 */
object ConfigBuilder {

    // Стадия 0: без прокси, трафик идёт напрямую.
    fun freedom(blockMax: Boolean = false): String =
        config(JSONArray().put(direct()).put(block()), blockMax)

    // Цепочка хопов: каждый следующий хоп дозванивается через предыдущий (dialerProxy).
    fun chain(hops: List<RealityHop>, blockMax: Boolean = false): String {
        val outbounds = JSONArray()
        // Walks the hops backwards so the last hop lands first, and each outbound dials through
        // the hop before it. Example: hops A, B, C give C (via B), then B (via A), then A (no
        // dialerProxy), because getOrNull(-1) is null. An empty list leaves only direct and block,
        // so direct becomes the default, as in freedom.
        for (i in hops.indices.reversed()) outbounds.put(vless(hops[i], hops.getOrNull(i - 1)?.tag))
        return config(outbounds.put(direct()).put(block()), blockMax)
    }

    private fun vless(hop: RealityHop, dialThrough: String?): JSONObject {
        val user = JSONObject().put("id", hop.uuid).put("encryption", "none")
        val server = JSONObject().put("address", hop.address).put("port", hop.port)
            .put("users", JSONArray().put(user))
        val stream = JSONObject()
            .put("network", "xhttp")
            .put("security", "reality")
            .put("xhttpSettings", JSONObject().put("path", hop.xhttpPath).put("mode", hop.mode))
            .put(
                "realitySettings",
                JSONObject().put("serverName", hop.sni).put("publicKey", hop.publicKey)
                    .put("shortId", hop.shortId).put("fingerprint", hop.fingerprint),
            )
        // dialerProxy names another outbound by its tag, so each hop's tag must match the tag used
        // here by the next hop.
        if (dialThrough != null) stream.put("sockopt", JSONObject().put("dialerProxy", dialThrough))
        return JSONObject().put("tag", hop.tag).put("protocol", "vless")
            .put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            .put("streamSettings", stream)
    }

    /**
     * Routing rules find these outbounds by tag, and rule() always points at the block tag.
     */
    private fun direct() = JSONObject().put("tag", "direct").put("protocol", "freedom")

    private fun block() = JSONObject().put("tag", "block").put("protocol", "blackhole")

    // blockMax: домены и подсети Max уходят в blackhole.
    private fun config(outbounds: JSONArray, blockMax: Boolean): String {
        val rules = JSONArray()
        if (blockMax) {
            // Without blockMax the rules array stays empty, and every connection takes the first
            // outbound.
            rules.put(rule().put("domain", JSONArray(MaxBlock.routingDomains())))
            rules.put(rule().put("ip", JSONArray(MaxBlock.CIDRS)))
        }
        // The loglevel keeps the core's logging at warnings and above.
        return JSONObject()
            .put("log", JSONObject().put("loglevel", "warning"))
            .put("outbounds", outbounds)
            .put("routing", JSONObject().put("domainStrategy", "AsIs").put("rules", rules))
            .toString()
    }

    private fun rule() = JSONObject().put("type", "field").put("outboundTag", "block")
}
