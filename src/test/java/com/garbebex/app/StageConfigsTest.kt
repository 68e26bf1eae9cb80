/*
 * Checks how StageConfigs handles the signed remote config on the plain JVM. wrap() signs the
 * config text with a freshly generated P-256 key, and parse() verifies it against that key's
 * public half, so tests can build both valid and broken wrappers. Other tests cover the pure
 * helpers for cache age, version floors, exit index rotation and update checks. StageConfigs keeps
 * the applied config as shared state, so seed() clears it after each test.
 */
package com.garbebex.app

import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The signed remote config and the rules around it; plain JVM, with a key pair of the test's own. */
class StageConfigsTest {
    private fun keyPair() = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val keys = keyPair()
    /**
     * The X.509-encoded public key in Base64, the form parse() hands to parseRemote.
     */
    private val pub = Base64.getEncoder().encodeToString(keys.public.encoded)

    @After fun seed() = StageConfigs.clearRemote()

    private val sha = "ab".repeat(32)
    private fun manifest(url: String = "https://m.example/a.apk", latest: Int = 130, min: Int = 126, sha: String = this.sha) =
        JSONObject().put("latestVersionCode", latest).put("versionName", "0.2").put("minVersionCode", min)
            .put("apkUrls", JSONArray().put(url)).put("apkSha256", sha)

    private fun config(version: Any? = StageConfigs.MIN_SAFE_VERSION, exits: Int = 2) = JSONObject()
        .put("version", version ?: JSONObject.NULL)
        .put("posrednik", hopJson("A"))
        .put("exits", JSONArray((1..exits).map { hopJson("E$it") }))
        .put("accountUuid", "0123abcd-0000-4000-8000-00000000abcd")
        .put("update", manifest())

    private fun wrap(cfg: JSONObject, key: PrivateKey = keys.private): String {
        val text = cfg.toString()
        // The signature covers the exact config text, so any edit to the wrapper's config string
        // breaks it.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(key); update(text.toByteArray()) }.sign()
        return JSONObject().put("config", text).put("sig", Base64.getEncoder().encodeToString(sig)).toString()
    }

    private fun parse(wrapper: String) = StageConfigs.parseRemote(wrapper, pub) { Base64.getDecoder().decode(it) }

    @Test fun goodConfigIsAppliedToTheStages() {
        val rc = parse(wrap(config()))!!
        StageConfigs.applyRemote(rc)
        assertEquals(2, StageConfigs.exitPoolSize())
        // egressLabel(2, 1) resolves to the second exit's label, LE2, built by hopJson as "L" plus
        // the tag.
        assertEquals("LE2", StageConfigs.egressLabel(2, 1))
        assertEquals(130, rc.update!!.latestVersionCode)
        // the account UUID stands in for the intermediary's
        val a = JSONObject(StageConfigs.forStage(1)).getJSONArray("outbounds").getJSONObject(0)
        assertTrue(a.toString().contains("0123abcd-0000-4000-8000-00000000abcd"))
    }

    @Test fun badSignatureVersionExitsOrHopAreRefused() {
        assertNull(parse(wrap(config(), keyPair().private)))
        // Changing 443 to 444 alters the signed text, so the signature check fails.
        assertNull(parse(wrap(config()).replace("443", "444")))
        // A null or negative version is refused even when correctly signed.
        assertNull(parse(wrap(config(version = null))))
        assertNull(parse(wrap(config(version = -1))))
        // The exit count must lie between 1 and MAX_EXITS inclusive.
        assertNull(parse(wrap(config(exits = 0))))
        assertNull(parse(wrap(config(exits = StageConfigs.MAX_EXITS + 1))))
        assertNotNull(parse(wrap(config(exits = StageConfigs.MAX_EXITS))))
        // A port of 0 in an exit or an empty SNI on the intermediary refuses the whole config.
        assertNull(parse(wrap(config().put("exits", JSONArray().put(hopJson("E1").put("port", 0))))))
        assertNull(parse(wrap(config().put("posrednik", hopJson("A").put("sni", "")))))
    }

    @Test fun badUpdateManifestIsDroppedAndOddAccountUuidIgnored() {
        // An http URL, a minimum above the latest (131 > 130) or a hash that is not 64 hex
        // characters drops only the update; the config still parses.
        for (bad in listOf(manifest(url = "http://m.example/a.apk"), manifest(min = 131), manifest(sha = "xyz"))) {
            val rc = parse(wrap(config().put("update", bad)))!!
            assertNull(rc.update)
        }
        // An uppercase hash is accepted and stored in lowercase.
        assertEquals(sha, parse(wrap(config().put("update", manifest(sha = sha.uppercase()))))!!.update!!.apkSha256)
        // An uppercase account UUID is ignored rather than refusing the config.
        assertNull(parse(wrap(config().put("accountUuid", "0123ABCD-0000-4000-8000-00000000ABCD")))!!.accountUuid)
    }

    @Test fun cacheFreshnessAndVersionFloor() {
        val now = 10_000_000_000L
        // An age of exactly the TTL is still fresh and one millisecond more is stale; a write time
        // in the future or at 0 is never fresh.
        assertTrue(StageConfigs.cacheFresh(now, now - StageConfigs.REMOTE_CACHE_TTL_MS))
        assertFalse(StageConfigs.cacheFresh(now, now - StageConfigs.REMOTE_CACHE_TTL_MS - 1))
        assertFalse(StageConfigs.cacheFresh(now, now + 1))
        assertFalse(StageConfigs.cacheFresh(now, 0))
        assertFalse(StageConfigs.remoteVersionAcceptable(StageConfigs.MIN_SAFE_VERSION - 1, 0))
        // The second argument acts as a floor: one below it fails and equal passes, while anything
        // under MIN_SAFE_VERSION fails regardless.
        assertFalse(StageConfigs.remoteVersionAcceptable(StageConfigs.MIN_SAFE_VERSION + 1, StageConfigs.MIN_SAFE_VERSION + 2))
        assertTrue(StageConfigs.remoteVersionAcceptable(StageConfigs.MIN_SAFE_VERSION + 2, StageConfigs.MIN_SAFE_VERSION + 2))
    }

    @Test fun exitIndexWrapsAndAdvances() {
        // The start is the previous index modulo the pool, moved one on when advancing: 7 mod 3 =
        // 1, or 2 advanced; 2 advanced wraps to 0; -1 and a pool of one give 0.
        assertEquals(1, StageConfigs.startExitIdx(7, 3, false))
        assertEquals(2, StageConfigs.startExitIdx(7, 3, true))
        assertEquals(0, StageConfigs.startExitIdx(2, 3, true))
        assertEquals(0, StageConfigs.startExitIdx(-1, 3, true))
        assertEquals(0, StageConfigs.startExitIdx(5, 1, true))
    }

    @Test fun updateAvailableVersusRequired() {
        val optional = StageConfigs.UpdateInfo(126, "0.2", 125, listOf("https://m.example/a.apk"), sha)
        // Available means latest (126) above the installed 125; required means installed below
        // minVersionCode, so 125 against a minimum of 125 is not required but against 126 is.
        assertTrue(StageConfigs.updateAvailable(125, optional))
        assertFalse(StageConfigs.updateRequired(125, optional))
        assertTrue(StageConfigs.updateRequired(125, optional.copy(minVersionCode = 126)))
        assertFalse(StageConfigs.updateAvailable(126, optional))
        assertFalse(StageConfigs.updateRequired(125, null))
    }
}
