/*
 * Checks ConfigStore's versioned manifest cache and rising minimum-version floor, and TokenStore's
 * fallback to plain shared preferences under Robolectric.
 */
package com.garbebex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(JniTestRunner::class)
class StoresTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each read fetches the linq_account preferences anew; TokenStore's plain
     * fallback keeps the token there under "token".
     */
    private val plain get() = ctx.getSharedPreferences("linq_account", Context.MODE_PRIVATE)

    @Test fun manifestCacheRefusesALowerVersionAndKeepsAnEqualOne() {
        // A lower version (4) is refused, an equal one (5) replaces the cache, and a null manifest
        // at a higher version (6) clears it.
        ConfigStore.putManifest(ctx, "a", 5)
        ConfigStore.putManifest(ctx, "b", 4)
        assertEquals("a", ConfigStore.getManifestJson(ctx))
        ConfigStore.putManifest(ctx, "c", 5)
        assertEquals("c", ConfigStore.getManifestJson(ctx))
        ConfigStore.putManifest(ctx, null, 6)
        assertNull(ConfigStore.getManifestJson(ctx))
    }

    @Test fun clearDropsTheConfigButKeepsTheRisingFloor() {
        ConfigStore.setMinVersion(ctx, 10)
        // The floor only rises, so 5 after 10 leaves 10; clear() leaves it untouched while
        // resetting writtenAt to 0.
        ConfigStore.setMinVersion(ctx, 5)
        ConfigStore.set(ctx, "{}")
        ConfigStore.clear(ctx)
        assertNull(ConfigStore.get(ctx))
        assertEquals(0L, ConfigStore.writtenAt(ctx))
        assertEquals(10L, ConfigStore.getMinVersion(ctx))
    }

    @Test fun tokenFallsBackToPlainPrefsWithoutTheEncryptedStore() {
        TokenStore.set(ctx, "tok")
        assertEquals("tok", plain.getString("token", null))
        assertEquals("tok", TokenStore.get(ctx))
        TokenStore.clear(ctx)
        assertNull(TokenStore.get(ctx))
        // A token written straight into the plain preferences is still read back.
        plain.edit().putString("token", "legacy").commit()
        assertEquals("legacy", TokenStore.get(ctx))
    }
}
