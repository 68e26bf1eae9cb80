package com.garbebex.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Клиент API кабинета. Запросы идут через `HttpURLConnection`,
 * авторизация — Bearer-токен.
 */
object CabinetClient {

    private const val BASE = "https://cabinet.example"
    /**
     * This applies separately to connect and read, so one call can take about twice this long.
     */
    private const val TIMEOUT_MS = 15_000

    data class Profile(
        val login: String?,
        val plan: String,
        val status: String,
        val active: Boolean,
        /** null, если в ответе нет значения. */
        val expiresAt: Long?
    )

    /** Результат входа по токену. */
    sealed interface LoginResult {
        data class Ok(val profile: Profile) : LoginResult
        data object Invalid : LoginResult
        data object Failed : LoginResult
    }

    sealed interface RegisterResult {
        data class Ok(val token: String, val trial: String = "granted") : RegisterResult
        data object Taken : RegisterResult
        data object Invalid : RegisterResult
        data object Failed : RegisterResult
    }

    sealed interface SetLoginResult {
        data class Ok(val login: String) : SetLoginResult
        data object Taken : SetLoginResult
        data object Invalid : SetLoginResult
        data object Failed : SetLoginResult
    }

    data class Subscription(
        val plan: String,
        val status: String,
        val active: Boolean,
        val expiresAt: Long?,
        val ready: Boolean
    )

    /** Регистрирует аккаунт (POST /api/account/register). */
    suspend fun register(login: String?, deviceHash: String?): RegisterResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject().apply {
                // A blank login or deviceHash is left out of the body, not sent empty.
                if (!login.isNullOrBlank()) put("login", login)
                if (!deviceHash.isNullOrBlank()) put("deviceHash", deviceHash)
                put("appVersion", BuildConfig.VERSION_CODE)
            }.toString()
            val json = request("POST", "/api/account/register", null, body)
                ?: return@withContext RegisterResult.Failed
            /**
             * A non-empty token wins even if the response also carries an error field.
             */
            json.optString("token").takeIf { it.isNotEmpty() }?.let {
                return@withContext RegisterResult.Ok(it, json.optString("trial", "granted"))
            }
            when (json.optString("error")) {
                "taken" -> RegisterResult.Taken
                "invalid" -> RegisterResult.Invalid
                else -> RegisterResult.Failed
            }
        }

    /** Устанавливает логин аккаунта (POST /api/account/login). */
    suspend fun setLogin(token: String?, login: String?): SetLoginResult =
        withContext(Dispatchers.IO) {
            // In org.json, putting a null value removes the key, so a null login sends {}.
            val body = JSONObject().put("login", login).toString()
            val json = request("POST", "/api/account/login", token, body)
                ?: return@withContext SetLoginResult.Failed
            if (json.has("login")) return@withContext SetLoginResult.Ok(json.optString("login"))
            when (json.optString("error")) {
                "taken" -> SetLoginResult.Taken
                "invalid" -> SetLoginResult.Invalid
                else -> SetLoginResult.Failed
            }
        }

    /**
     * Проверяет токен и грузит профиль (GET /api/account/profile). Сбой сети или битый ответ —
     * [LoginResult.Failed], поле error в ответе — [LoginResult.Invalid]. Токен не сохраняет.
     */
    suspend fun login(token: String?): LoginResult = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/account/profile", token, null)
            ?: return@withContext LoginResult.Failed
        // The mere presence of an error key, whatever its value, means Invalid.
        if (json.has("error")) return@withContext LoginResult.Invalid
        LoginResult.Ok(
            Profile(
                login = if (json.isNull("login")) null else json.optString("login").takeIf { it.isNotEmpty() },
                plan = json.optString("plan", "none"),
                status = json.optString("status", "inactive"),
                active = json.optBoolean("active", false),
                expiresAt = if (json.isNull("expiresAt")) null else json.optLong("expiresAt")
            )
        )
    }

    /**
     * Читает состояние подписки по токену (GET /api/subscription).
     * Сбой сети, битый ответ или поле error в ответе → null.
     */
    suspend fun subscription(
        token: String?,
        timeoutMs: Int = TIMEOUT_MS
    ): Subscription? = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/subscription", token, null, timeoutMs) ?: return@withContext null
        if (json.has("error")) return@withContext null
        Subscription(
            plan = json.optString("plan", "none"),
            status = json.optString("status", "inactive"),
            active = json.optBoolean("active", false),
            expiresAt = if (json.isNull("expiresAt")) null else json.optLong("expiresAt"),
            ready = json.optBoolean("ready", true)
        )
    }

    /**
     * Загружает конфиг VPN (GET /api/vpn/config) и возвращает JSON с config, sig и, если есть,
     * accountUuid. Null при сбое, поле error или пустых config/sig.
     */
    suspend fun vpnConfig(
        token: String?,
        timeoutMs: Int = TIMEOUT_MS
    ): String? = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/vpn/config", token, null, timeoutMs) ?: return@withContext null
        val config = json.optString("config")
        val sig = json.optString("sig")
        // An error field makes the result null even when config and sig are present.
        if (json.has("error") || config.isEmpty() || sig.isEmpty()) return@withContext null
        // accountUuid is copied only when it is non-empty.
        val accountUuid = json.optString("accountUuid")
        JSONObject()
            .put("config", config)
            .put("sig", sig)
            .apply { if (accountUuid.isNotEmpty()) put("accountUuid", accountUuid) }
            .toString()
    }

    /**
     * Ссылка входа в кабинет по токену (POST /api/login-link, Bearer).
     * Null при сбое сети, битом ответе или пустом url.
     */
    suspend fun loginLinkUrl(token: String?): String? = withContext(Dispatchers.IO) {
        val json = request("POST", "/api/login-link", token, null) ?: return@withContext null
        json.optString("url").takeIf { it.isNotEmpty() }
    }

    /**
     * Грузит профиль по токену (GET /api/account/profile, тот же эндпоинт, что [login]).
     * Возвращает null при сбое или поле error в ответе.
     */
    suspend fun profile(token: String?): Profile? = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/account/profile", token, null) ?: return@withContext null
        if (json.has("error")) return@withContext null
        Profile(
            login = if (json.isNull("login")) null else json.optString("login").takeIf { it.isNotEmpty() },
            plan = json.optString("plan", "none"),
            status = json.optString("status", "inactive"),
            active = json.optBoolean("active", false),
            expiresAt = if (json.isNull("expiresAt")) null else json.optLong("expiresAt")
        )
    }

    /** Выполняет запрос к серверу; null при ошибке сети или разбора JSON. Пустой ответ — пустой объект. */
    private fun request(
        method: String,
        path: String,
        bearer: String?,
        body: String?,
        timeoutMs: Int = TIMEOUT_MS
    ): JSONObject? {
        return try {
            val conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Accept", "application/json")
                // With a null bearer, no Authorization header is sent.
                if (bearer != null) setRequestProperty("Authorization", "Bearer $bearer")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    // doOutput must be set before outputStream is opened, and writing the body
                    // sends the request before responseCode is read.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            try {
                val code = conn.responseCode
                // Non-2xx responses are still parsed from the error stream, so bodies like
                // {"error":"taken"} reach callers as JSON instead of becoming null. errorStream
                // may be null, and orEmpty then yields an empty object.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A blank body becomes an empty object, not null. A non-2xx status without an error
                // field gets one from the code, so a rejected key makes login return Invalid, not Ok.
                // A blank 2xx body carries neither a token nor an error: register and setLogin
                // return Failed, while login returns Ok with all defaults.
                (if (text.isBlank()) JSONObject() else JSONObject(text))
                    .apply { if (code !in 200..299 && !has("error")) put("error", code) }
            } finally {
                // Disconnect runs whether reading succeeds or throws.
                conn.disconnect()
            }
        } catch (_: Exception) {
            // Any exception ends here as null, including a bad URL, a timeout or malformed JSON.
            null
        }
    }
}
