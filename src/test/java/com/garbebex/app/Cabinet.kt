/*
 * Provides the JUnit rule that runs a local CabinetServer for each test, plus helpers the UI tests
 * share. before() writes the seed file and served files to a fresh temp directory and starts the
 * server with the JVM truststore settings. after() stops it and may be called twice, which tests
 * use to cut the server off mid-test. hopJson derives the last address octet as the tag's length
 * plus its last character code mod 10, so "A" gets .6 (1 + 65 % 10) and "E1" gets .11 (2 + 49 %
 * 10).
 */
package com.garbebex.app

import cabinet.CabinetServer
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.ExternalResource

/** The cabinet stand-in (stubs/host/cabinet) on 127.0.0.1:443, the address that the tests' hosts
 *  file gives cabinet.example; it starts from [accounts] and serves [files]. */
class Cabinet(
    private val accounts: List<JSONObject> = listOf(account("tok-1", "alice")),
    private val extra: JSONObject = JSONObject().put("posrednik", hopJson("A")).put("exits", JSONArray(listOf(hopJson("E1"), hopJson("E2")))),
    private val files: Map<String, ByteArray> = emptyMap(),
) : ExternalResource() {
    private var server: CabinetServer? = null

    public override fun before() {
        val dir = Files.createTempDirectory("cabinet").toFile()
        val setup = File(dir, "accounts.json")
        // extra is copied through its string form before accounts are added, so the constructor's
        // object stays unchanged if before() runs again.
        setup.writeText(JSONObject(extra.toString()).put("accounts", JSONArray(accounts)).toString())
        val served = File(dir, "files").apply { mkdir() }
        files.forEach { (name, bytes) -> File(served, name).writeBytes(bytes) }
        // Needs the javax.net.ssl.trustStore and trustStorePassword system properties; if either
        // is missing, the Path lookup or toCharArray throws before the server starts.
        server = CabinetServer.start(
            setup.toPath(), served.toPath(), Paths.get(System.getProperty("javax.net.ssl.trustStore")),
            System.getProperty("javax.net.ssl.trustStorePassword").toCharArray(), 443,
        )
    }

    public override fun after() {
        // The null-safe stop lets a test stop the server early and the rule call after() again.
        server?.stop()
        server = null
    }

    companion object {
        /**
         * expiresAt is one day (86 400 000 ms) from now; readyAt is written only when given, and a
         * null login becomes JSON null.
         */
        fun account(token: String, login: String?, status: String = "active", readyAt: Long? = null): JSONObject =
            JSONObject().put("token", token).put("login", login ?: JSONObject.NULL).put("plan", "pro")
                .put("status", status).put("expiresAt", System.currentTimeMillis() + 86_400_000L)
                .apply { if (readyAt != null) put("readyAt", readyAt) }
    }
}

/** Waits (network calls run on real threads) until a node shows [text]. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty() }

/** A hop as the remote config carries it. */
fun hopJson(tag: String): JSONObject = JSONObject().put("tag", tag).put("address", "198.51.100.${tag.length + tag.last().code % 10}")
    .put("port", 443).put("uuid", "u-$tag").put("sni", "s-$tag").put("publicKey", "k-$tag").put("shortId", "i-$tag")
    .put("xhttpPath", "/$tag").put("label", "L$tag")

/** The node whose click action carries [label] (the connect button has no text of its own). */
fun clickLabel(label: String) = androidx.compose.ui.test.SemanticsMatcher("click label $label") {
    // getOrElseNullable yields null for nodes without a click action, so those never match.
    it.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsActions.OnClick) { null }?.label == label
}
