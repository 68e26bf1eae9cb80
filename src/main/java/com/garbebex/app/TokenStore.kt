/*
 * Keeps one account token, preferring an encrypted preferences file and falling back to a plain
 * private one when the encrypted store cannot be opened or written. get reads the encrypted copy
 * first and otherwise moves any plain copy across, while set and clear update both files so the
 * plain copy is dropped once an encrypted write succeeds.
 */
package com.garbebex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object TokenStore {
    private const val PREFS = "linq_account"
    private const val PREFS_ENC = "linq_account_enc"
    private const val KEY_TOKEN = "token"

    private fun plain(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null on any failure building the key or opening the file, which callers treat as the
     * encrypted store being unavailable; it is rebuilt on every call.
     */
    private fun enc(context: Context): SharedPreferences? = runCatching {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            PREFS_ENC,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }.getOrNull()

    fun get(context: Context): String? {
        runCatching { enc(context)?.getString(KEY_TOKEN, null) }.getOrNull()?.let { return it }

        // Move a token left in the plain prefs into the encrypted store; drop the plain copy only once it reads back.
        val legacy = plain(context).getString(KEY_TOKEN, null) ?: return null
        val migrated = runCatching {
            // commit is synchronous, so its result is known before the read-back check compares
            // the stored value with the legacy token.
            enc(context)?.edit()?.putString(KEY_TOKEN, legacy)?.commit() == true &&
                enc(context)?.getString(KEY_TOKEN, null) == legacy
        }.getOrDefault(false)
        if (migrated) plain(context).edit().remove(KEY_TOKEN).apply()
        return legacy
    }

    fun set(context: Context, token: String) {
        val wrote = runCatching { enc(context)?.edit()?.putString(KEY_TOKEN, token)?.commit() == true }.getOrDefault(false)
        if (wrote) {
            plain(context).edit().remove(KEY_TOKEN).apply()
        } else {
            // Keeping the token in plain prefs lets get still return it and retry the migration
            // later.
            plain(context).edit().putString(KEY_TOKEN, token).apply()
        }
    }

    fun clear(context: Context) {
        // Encrypted removal is asynchronous and any failure is ignored; the plain copy is removed
        // either way.
        runCatching { enc(context)?.edit()?.remove(KEY_TOKEN)?.apply() }
        plain(context).edit().remove(KEY_TOKEN).apply()
    }
}
