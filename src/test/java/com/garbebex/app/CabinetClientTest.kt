/*
 * Calls CabinetClient directly against a seeded server and checks how each endpoint's answers map
 * to results. login, register and setLogin give Ok, Invalid, Taken or Failed, while profile,
 * subscription, vpnConfig and loginLinkUrl give a value or null. tok-2 has no login, an inactive
 * status and a readyAt ten minutes ahead, so it covers the not-active and not-ready paths. The
 * last test stops the server and expects every call to end as Failed or null rather than throwing.
 */
package com.garbebex.app

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(JniTestRunner::class)
class CabinetClientTest {
    @get:Rule val cabinet = Cabinet(
        listOf(
            Cabinet.account("tok-1", "alice"),
            Cabinet.account("tok-2", null, status = "inactive", readyAt = System.currentTimeMillis() + 600_000),
        ),
    )

    @Test fun loginAndProfile() = runBlocking {
        val ok = CabinetClient.login("tok-1") as CabinetClient.LoginResult.Ok
        assertEquals("alice", ok.profile.login)
        assertTrue(ok.profile.active)
        // the stand-in rejects an unknown key with a bare 401: the status alone makes it Invalid
        assertEquals(CabinetClient.LoginResult.Invalid, CabinetClient.login("nope"))
        // The account seeded with a null login comes back with a null login, while an unknown key
        // yields no profile at all.
        assertNull(CabinetClient.profile("tok-2")!!.login)
        assertNull(CabinetClient.profile("nope"))
    }

    @Test fun registerGrantsOneTrialPerDevice() = runBlocking {
        val first = CabinetClient.register("bob_1", "dev") as CabinetClient.RegisterResult.Ok
        assertEquals("granted", first.trial)
        assertTrue(CabinetClient.subscription(first.token)!!.active)
        // Same device id "dev": the trial is granted once, so the second account is created but
        // its subscription is inactive.
        val second = CabinetClient.register("bob_2", "dev") as CabinetClient.RegisterResult.Ok
        assertFalse(second.trial == "granted")
        assertFalse(CabinetClient.subscription(second.token)!!.active)
        assertEquals(CabinetClient.RegisterResult.Taken, CabinetClient.register("alice", "dev2"))
        assertEquals(CabinetClient.RegisterResult.Invalid, CabinetClient.register("a b", "dev2"))
    }

    @Test fun setLogin() = runBlocking {
        // setLogin answers with the stored login, and the follow-up profile call confirms it was
        // written.
        assertEquals(CabinetClient.SetLoginResult.Ok("carol"), CabinetClient.setLogin("tok-2", "carol"))
        assertEquals("carol", CabinetClient.profile("tok-2")!!.login)
        assertEquals(CabinetClient.SetLoginResult.Taken, CabinetClient.setLogin("tok-2", "alice"))
        assertEquals(CabinetClient.SetLoginResult.Invalid, CabinetClient.setLogin("tok-2", "x"))
        assertEquals(CabinetClient.SetLoginResult.Failed, CabinetClient.setLogin("nope", "dave"))
    }

    @Test fun subscriptionConfigAndLoginLink() = runBlocking {
        val sub = CabinetClient.subscription("tok-2")!!
        assertFalse(sub.active)
        // A readyAt in the future makes the subscription not ready; tok-1 was seeded without
        // readyAt and is ready.
        assertFalse(sub.ready)
        assertTrue(CabinetClient.subscription("tok-1")!!.ready)
        assertNull(CabinetClient.subscription("nope"))
        val cfg = JSONObject(CabinetClient.vpnConfig("tok-1")!!)
        // config is a JSON string inside the wrapper, and its two exits come from Cabinet's
        // default extra.
        assertEquals(2, JSONObject(cfg.getString("config")).getJSONArray("exits").length())
        // signed by the stand-in's key, not the app's
        assertNull(StageConfigs.parseRemote(cfg.toString()))
        assertNull(CabinetClient.vpnConfig("nope"))
        assertTrue(CabinetClient.loginLinkUrl("tok-1")!!.startsWith("https://cabinet.example/"))
        assertNull(CabinetClient.loginLinkUrl("nope"))
    }

    @Test fun noServerGivesFailedOrNull() = runBlocking {
        cabinet.after()
        assertEquals(CabinetClient.LoginResult.Failed, CabinetClient.login("tok-1"))
        assertEquals(CabinetClient.RegisterResult.Failed, CabinetClient.register("bob_1", "dev"))
        assertEquals(CabinetClient.SetLoginResult.Failed, CabinetClient.setLogin("tok-1", "carol"))
        assertNull(CabinetClient.profile("tok-1"))
        assertNull(CabinetClient.subscription("tok-1"))
        assertNull(CabinetClient.vpnConfig("tok-1"))
        assertNull(CabinetClient.loginLinkUrl("tok-1"))
    }
}
