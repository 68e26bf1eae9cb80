/*
 * Stores the client config JSON, its write time, a minimum config version and a cached update
 * manifest with its version, all in one private SharedPreferences file. Every accessor reopens
 * that file through prefs. Writes use apply, so later reads in this process see the new value
 * right away while the disk write finishes in the background. clear drops only the config and its
 * timestamp, so the version floor and the manifest cache survive it.
 */
package com.garbebex.app

import android.content.Context

/** Хранит последний полученный client-config и кэш update-manifest. */
object ConfigStore {
    private const val PREFS = "linq_account"
    private const val KEY_CONFIG = "vpn_config_json"
    private const val KEY_MINVER = "vpn_config_min_version"
    private const val KEY_TS = "vpn_config_written_at" // время записи конфига

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun get(context: Context): String? = prefs(context).getString(KEY_CONFIG, null)

    /**
     * The timestamp goes into the same edit as the JSON, so writtenAt always matches the config
     * that was last written.
     */
    fun set(context: Context, json: String) {
        prefs(context).edit().putString(KEY_CONFIG, json)
            .putLong(KEY_TS, System.currentTimeMillis()).apply()
    }

    /** Unix-мс последней записи конфига (0 — не было). */
    fun writtenAt(context: Context): Long = prefs(context).getLong(KEY_TS, 0L)

    /** Минимально допустимая версия конфига; значение только растёт. */
    fun getMinVersion(context: Context): Long = prefs(context).getLong(KEY_MINVER, 0L)

    fun setMinVersion(context: Context, version: Long) {
        // The floor only ever rises: with a stored 5, a call with 3 or 5 changes nothing, and a
        // call with 8 stores 8.
        if (version > getMinVersion(context)) {
            prefs(context).edit().putLong(KEY_MINVER, version).apply()
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_CONFIG).remove(KEY_TS).apply()
    }

    // Update-manifest: кэш + последняя принятая версия.
    private const val KEY_MANIFEST = "update_manifest_json"
    private const val KEY_MANIFEST_VER = "update_manifest_version"

    fun getManifestJson(context: Context): String? = prefs(context).getString(KEY_MANIFEST, null)
    /**
     * The default of -1 lets the very first putManifest pass even with version 0.
     */
    fun getManifestVersion(context: Context): Long = prefs(context).getLong(KEY_MANIFEST_VER, -1L)

    /** Кэш обновляется только если версия не ниже принятой. */
    fun putManifest(context: Context, json: String?, version: Long) {
        // An equal version is accepted: with 7 stored, a call with 7 overwrites the cache and a
        // call with 6 is dropped.
        if (version < getManifestVersion(context)) return
        val e = prefs(context).edit().putLong(KEY_MANIFEST_VER, version)
        // A null json still records the version but deletes the cached JSON, so getManifestJson
        // then returns null.
        if (json != null) e.putString(KEY_MANIFEST, json) else e.remove(KEY_MANIFEST)
        e.apply()
    }
}
