package com.garbebex.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONArray
import org.json.JSONObject

// Конфигурации xray по стадиям: freedom, только посредник A, полная цепочка A → выход.
object StageConfigs {

    const val STAGE_FREEDOM = 0
    const val STAGE_ONLY_A  = 1
    const val STAGE_FULL    = 2

    // Публичный ключ подписи удалённого конфига (SPKI, base64(DER)).
    // Формат обёртки: JSON {"config":"<json>","sig":"base64(ES256(config))"}.
    const val CONFIG_PUBKEY_SPKI_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfGxI6hqNXfLNwA/a01OWcCzoFgT6VC9KPa2gbGY295BnWM5IIZVjbZoh0caOwsZ/ViShHLwe4zd6uR7WU+0LbA=="

    // Нижняя граница версии удалённого конфига.
    const val MIN_SAFE_VERSION = 1784721338L

    // Свежесть кэша удалённого конфига: 24 часа.
    const val REMOTE_CACHE_TTL_MS = 24L * 60L * 60L * 1000L

    data class UpdateInfo(
        val latestVersionCode: Int,
        val versionName: String,
        val minVersionCode: Int,
        val apkUrls: List<String>,
        val apkSha256: String
    )

    // Удалённый конфиг: посредник A, пул выходов, версия, UUID аккаунта
    // и манифест самообновления (`update` — null, если его нет).
    data class RemoteChain(
        val posrednik: RealityHop,
        val exits: List<RealityHop>,
        val version: Long,
        val accountUuid: String? = null,
        val update: UpdateInfo? = null,
    )

    /**
     * Volatile makes an applyRemote or clearRemote from one thread visible to readers on others.
     */
    @Volatile
    private var remote: RemoteChain? = null

    /**
     * Only lowercase hex matches. An uppercase UUID is treated as invalid.
     */
    private val UUID_RE = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val SHA256_HEX_RE = Regex("^[0-9a-f]{64}$")

    // Встроенный seed: используется, пока удалённый конфиг не применён.
    private val A = RealityHop(
        tag = "A",
        address = "203.0.113.10", port = 443,
        uuid = "UUID_A_PLACEHOLDER",
        sni = "node-a.example",
        publicKey = "uSl0HYN7QxHLhxQHCt2jHf57u-c0nENblZYQgGdOFUk",
        shortId = "SHORT_ID_A_PLACEHOLDER",
        xhttpPath = "/79445638",
        label = "РФ-узел"
    )

    // Выходная нода seed-пула.
    private val B = RealityHop(
        tag = "B",
        address = "203.0.113.20", port = 443,
        uuid = "UUID_B_PLACEHOLDER",
        sni = "node-b.example",
        publicKey = "_vR_AyFWYgEokgexT97LxGKqA0C5JnMRxrOqDYX1ER0",
        shortId = "SHORT_ID_B_PLACEHOLDER",
        xhttpPath = "/fda5716f",
        label = "Канада"
    )

    /**
     * The seed pool has one exit, so startExitIdx returns 0 until a remote config is applied.
     */
    private val EXIT_POOL: List<RealityHop> = listOf(B)

    // Лимит размера пула выходов, принимаемого из удалённого конфига.
    const val MAX_EXITS = 16

    // Посредник из удалённого конфига (иначе seed A). UUID аккаунта подставляется,
    // только если он прошёл проверку формата UUID.
    private fun activeA(): RealityHop {
        val base = remote?.posrednik ?: A
        val acct = remote?.accountUuid
        return if (acct != null && UUID_RE.matches(acct)) base.copy(uuid = acct) else base
    }

    // Пул выходов из удалённого конфига, иначе seed.
    private fun activeExits(): List<RealityHop> = remote?.exits ?: EXIT_POOL

    /**
     * No signature or version check happens here. The caller must pass a chain that parseRemote
     * produced.
     */
    fun applyRemote(chain: RemoteChain) { remote = chain }
    fun clearRemote() { remote = null }

    fun hasRemote(): Boolean = remote != null

    // Сохраняет манифест обновления (null очищает его) вместе с версией конфига.
    fun recordConfigManifest(ctx: Context, rc: RemoteChain) {
        // When rc.update is null, the stored manifest is cleared, but the version is still
        // written.
        ConfigStore.putManifest(ctx, rc.update?.let { updateToJson(it) }, rc.version)
    }

    // Манифест обновления из хранилища; null, если его нет или он не разбирается.
    fun forcedUpdateFromStore(ctx: Context): UpdateInfo? {
        val s = ConfigStore.getManifestJson(ctx) ?: return null
        return try {
            // The stored JSON goes through parseUpdate again, so a corrupted entry yields null
            // instead of a malformed UpdateInfo.
            parseUpdate(JSONObject(s))
        } catch (_: Exception) {
            null
        }
    }

    private fun updateToJson(u: UpdateInfo): String =
        JSONObject()
            .put("latestVersionCode", u.latestVersionCode)
            .put("versionName", u.versionName)
            .put("minVersionCode", u.minVersionCode)
            .put("apkUrls", JSONArray(u.apkUrls))
            .put("apkSha256", u.apkSha256)
            .toString()

    // Применяет кэшированный конфиг, если он свежий, подписан и его версия
    // не ниже принятой ранее; true, если конфиг применён.
    fun loadCached(ctx: Context): Boolean {
        val cached = ConfigStore.get(ctx) ?: return false
        if (!cacheFresh(System.currentTimeMillis(), ConfigStore.writtenAt(ctx))) return false
        val rc = parseRemote(cached) ?: return false
        // The version check must come before setMinVersion. Raising the floor first would let any
        // version pass. Once raised, an older signed config from the cache is refused later.
        if (!remoteVersionAcceptable(rc.version, ConfigStore.getMinVersion(ctx))) return false
        ConfigStore.setMinVersion(ctx, rc.version)
        recordConfigManifest(ctx, rc)
        // remote is assigned last, so a rejected cache never replaces the active chain.
        remote = rc
        return true
    }

    fun parseRemote(wrapperJson: String): RemoteChain? =
        parseRemote(wrapperJson, CONFIG_PUBKEY_SPKI_B64, ::decodeBase64Android)

    // Подпись проверяется до разбора полезной нагрузки; любая ошибка формата → null.
    internal fun parseRemote(wrapperJson: String, pubKeyB64: String, b64: (String) -> ByteArray): RemoteChain? =
        try {
            val wrapper = JSONObject(wrapperJson)
            // optString returns "" for a missing key, so a missing field and an empty field are
            // both rejected.
            val cfgStr = wrapper.optString("config")
            if (cfgStr.isEmpty()) return null
            val sigStr = wrapper.optString("sig")
            if (sigStr.isEmpty()) return null

            // Подпись проверяется по точным байтам cfgStr, без повторной сериализации.
            if (!verifySignature(cfgStr, sigStr, pubKeyB64, b64)) return null

            // Версия обязательна и неотрицательна.
            val o = JSONObject(cfgStr)
            // The -1 default makes a missing version fail the check below.
            val v = o.optLong("version", -1L)
            if (v < 0) return null

            val p = hopFromJson(o.optJSONObject("posrednik")) ?: return null
            // Пул выходов обязателен, непуст и не больше MAX_EXITS.
            val exitsArr = o.optJSONArray("exits") ?: return null
            if (exitsArr.length() == 0 || exitsArr.length() > MAX_EXITS) return null
            val exits = ArrayList<RealityHop>(exitsArr.length())
            // One malformed hop rejects the whole config, not just that exit.
            for (i in 0 until exitsArr.length()) exits.add(hopFromJson(exitsArr.optJSONObject(i)) ?: return null)
            // Некорректный UUID аккаунта игнорируется.
            val acctStr = o.optString("accountUuid")
            // A missing key yields "", which never matches UUID_RE, so acct becomes null.
            val acct = acctStr.takeIf { UUID_RE.matches(it) }
            val updateNode = o.optJSONObject("update")
            RemoteChain(p, exits, v, acct, parseUpdate(updateNode))
        } catch (_: Exception) {
            null
        }

    // ES256: публичный ключ X.509 SPKI; любая ошибка → false.
    private fun verifySignature(payload: String, sigB64: String, pubKeyB64: String, b64: (String) -> ByteArray): Boolean =
        try {
            // The key is decoded and rebuilt on every verification.
            val pub = KeyFactory.getInstance("EC")
                .generatePublic(X509EncodedKeySpec(b64(pubKeyB64)))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(pub)
            sig.update(payload.toByteArray(Charsets.UTF_8))
            sig.verify(b64(sigB64))
        } catch (_: Exception) {
            false
        }

    /**
     * The internal parseRemote overload takes the decoder as a parameter, so it does not depend on
     * android.util.Base64.
     */
    private fun decodeBase64Android(s: String): ByteArray = Base64.decode(s, Base64.DEFAULT)

    // Манифест обновления: только https-ссылки и SHA-256 в hex.
    internal fun parseUpdate(u: JSONObject?): UpdateInfo? {
        if (u == null) return null
        val latest = u.optInt("latestVersionCode", -1)
        if (latest <= 0) return null
        val minVer = u.optInt("minVersionCode", -1)
        // The minimum version may equal the latest but never exceed it.
        if (minVer < 0 || minVer > latest) return null
        val vn = u.optString("versionName")
        if (vn.isEmpty()) return null
        // Lowercasing first lets uppercase hex pass, and the stored hash is always lowercase.
        val sha = u.optString("apkSha256").lowercase()
        if (!SHA256_HEX_RE.matches(sha)) return null
        val urlsArr = u.optJSONArray("apkUrls") ?: return null
        if (urlsArr.length() == 0) return null
        val urls = ArrayList<String>(urlsArr.length())
        for (i in 0 until urlsArr.length()) {
            val s = urlsArr.optString(i)
            // A single non-https entry rejects the whole manifest.
            if (!s.startsWith("https://")) return null
            urls.add(s)
        }
        return UpdateInfo(latest, vn, minVer, urls, sha)
    }

    fun updateAvailable(currentVersionCode: Int, update: UpdateInfo?): Boolean =
        update != null && update.latestVersionCode > currentVersionCode

    /**
     * Stricter than updateAvailable: true only while the installed version is below
     * minVersionCode.
     */
    fun updateRequired(currentVersionCode: Int, update: UpdateInfo?): Boolean =
        update != null && currentVersionCode < update.minVersionCode

    private fun hopFromJson(o: JSONObject?): RealityHop? {
        if (o == null) return null
        val port = o.optInt("port", -1)
        if (port < 1 || port > 65535) return null
        // Empty and missing values are both treated as absent.
        fun req(k: String): String? = o.optString(k).takeIf { it.isNotEmpty() }
        // label is the only optional field and defaults to "".
        return RealityHop(
            tag = req("tag") ?: return null,
            address = req("address") ?: return null,
            port = port,
            uuid = req("uuid") ?: return null,
            sni = req("sni") ?: return null,
            publicKey = req("publicKey") ?: return null,
            shortId = req("shortId") ?: return null,
            xhttpPath = req("xhttpPath") ?: return null,
            label = o.optString("label", ""),
        )
    }

    fun exitPoolSize(): Int = activeExits().size

    // Стартовый индекс выхода: продолжает с прошлого курсора, приведённого к размеру пула;
    // при advance берётся следующий выход. Пул из одного выхода или отрицательный курсор → 0.
    fun startExitIdx(prevCursor: Int, poolSize: Int, advance: Boolean): Int =
        if (poolSize <= 1) 0
        else if (prevCursor < 0) 0
        else {
            // Double modulo keeps the result in 0 until poolSize. For example, cursor 7 with a
            // pool of 3 gives 1, and with advance it gives 2.
            val prevLast = ((prevCursor % poolSize) + poolSize) % poolSize
            if (advance) (prevLast + 1) % poolSize else prevLast
        }

    fun exitPublicIp(exitIdx: Int): String {
        val pool = activeExits()
        // The index wraps modulo the pool size, so a cursor from a larger pool stays in range. For
        // example, index 5 with 2 exits gives 1. The pool is never empty, because parseRemote
        // rejects an empty exits array and the seed pool holds one exit.
        return pool[exitIdx % pool.size].address
    }

    fun expectedEgressIp(stage: Int, exitIdx: Int): String = when (stage) {
        STAGE_ONLY_A  -> activeA().address
        STAGE_FULL    -> { val pool = activeExits(); pool[exitIdx % pool.size].address }
        else -> ""
    }

    fun label(stage: Int): String = when (stage) {
        STAGE_FREEDOM -> "0: freedom (БЕЗ ЗАЩИТЫ, диагностика)"
        STAGE_ONLY_A  -> "1: only-A (egress=Посредник)"
        STAGE_FULL    -> "2: full (egress=внешний выход)"
        else -> "?"
    }

    // Какой узел увидит сайт как источник трафика ("без защиты" для stage 0).
    @JvmOverloads
    fun egressLabel(stage: Int, exitIdx: Int = 0): String = when (stage) {
        STAGE_FREEDOM -> "без защиты"
        STAGE_ONLY_A  -> activeA().label
        STAGE_FULL    -> { val pool = activeExits(); pool[exitIdx % pool.size].label }
        else -> ""
    }

    // exitIdx используется только для STAGE_FULL.
    @JvmOverloads
    fun forStage(stage: Int, exitIdx: Int = 0, blockMax: Boolean = false): String {
        return when (stage) {
            STAGE_FREEDOM -> ConfigBuilder.freedom(blockMax = blockMax)
            STAGE_ONLY_A  -> ConfigBuilder.chain(listOf(activeA()), blockMax = blockMax)
            STAGE_FULL    -> { val pool = activeExits(); ConfigBuilder.chain(listOf(activeA(), pool[exitIdx % pool.size]), blockMax = blockMax) }
            else -> throw IllegalArgumentException("unknown stage $stage")
        }
    }

    // Запись из будущего (отрицательный возраст) или без отметки времени считается несвежей.
    fun cacheFresh(nowMs: Long, writtenMs: Long, ttlMs: Long = REMOTE_CACHE_TTL_MS): Boolean =
        writtenMs > 0 && (nowMs - writtenMs) in 0..ttlMs

    fun isKnown(stage: Int): Boolean =
        stage == STAGE_FREEDOM || stage == STAGE_ONLY_A || stage == STAGE_FULL

    // Защищённые стадии — 1 и 2; stage 0 работает без защиты.
    fun isProtected(stage: Int): Boolean = (stage == STAGE_ONLY_A || stage == STAGE_FULL)

    // Версия не ниже MIN_SAFE_VERSION и не ниже последней принятой (защита от отката).
    fun remoteVersionAcceptable(version: Long, minSeen: Long): Boolean =
        version >= MIN_SAFE_VERSION && version >= minSeen
}
