package com.garbebex.app

import android.content.Intent
import com.garbebex.core.mobile.Mobile
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

fun hop(tag: String, address: String = "198.51.100.$tag".replace(Regex("[A-Z]"), "")) =
    RealityHop(tag, address, 443, "uuid-$tag", "sni-$tag", "pk-$tag", "sid-$tag", "/$tag", label = "label-$tag")

@RunWith(JniTestRunner::class)
class VpnServiceTest {
    private var service: ServiceController<LinqVpnService>? = null

    @After fun off() {
        service?.destroy()
        StageConfigs.clearRemote()
    }

    private fun connect(stage: Int = 2) = Robolectric.buildService(
        LinqVpnService::class.java, intent("CONNECT").putExtra("com.garbebex.app.STAGE", stage),
    ).create().startCommand(0, 1).also { service = it }

    private fun waitState(s: Int) {
        val end = System.currentTimeMillis() + 15_000
        while (LinqVpnService.state.get() != s) {
            assertTrue("state ${LinqVpnService.state.get()}, want $s", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun intent(action: String) = Intent().setAction("com.garbebex.app.$action")

    private fun coreConfig() = JSONObject(System.getProperty("gojni.config")!!)

    // outbound tags in order, the first being the default
    private fun tags(cfg: JSONObject) = cfg.getJSONArray("outbounds").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("tag") } }

    @Test fun connectRunsTheCoreOnTheStageConfigAndDisconnectStopsIt() {
        StageConfigs.applyRemote(StageConfigs.RemoteChain(hop("A1"), listOf(hop("E0")), StageConfigs.MIN_SAFE_VERSION))
        val service = connect()
        waitState(1)
        assertTrue(LinqVpnService.connectedSinceMs.get() > 0)
        assertFalse(LinqVpnService.connectStalled.get())
        assertTrue(Mobile.isRunning())
        val cfg = coreConfig()
        assertEquals(listOf("E0", "A1", "direct", "block"), tags(cfg))
        assertTrue(cfg.getJSONObject("routing").toString().contains("domain:max.ru"))
        assertEquals("label-E0", shadowOf(service.get()).lastForegroundNotification.extras.getString("android.text"))

        service.withIntent(intent("DISCONNECT")).startCommand(0, 2)
        assertEquals(0, LinqVpnService.state.get())
        assertEquals(0L, LinqVpnService.connectedSinceMs.get())
        assertFalse(Mobile.isRunning())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun coreLossBlocksTrafficThenReconnectsOnTheNextExit() {
        StageConfigs.applyRemote(StageConfigs.RemoteChain(hop("A1"), listOf(hop("E0"), hop("E1")), StageConfigs.MIN_SAFE_VERSION))
        connect()
        waitState(1)
        assertEquals("E0", tags(coreConfig())[0])
        Mobile.stopTunnel()
        waitState(2)
        assertEquals(0L, LinqVpnService.connectedSinceMs.get())
        waitState(1)
        assertEquals("E1", tags(coreConfig())[0])
    }

    @Test fun stageOneRunsOnlyTheIntermediary() {
        connect(stage = 1)
        waitState(1)
        assertEquals(listOf("A", "direct", "block"), tags(coreConfig()))
    }

    @Test fun chainDialsEachHopThroughThePreviousOne() {
        val cfg = JSONObject(ConfigBuilder.chain(listOf(hop("A1"), hop("E0")), blockMax = false))
        assertEquals(listOf("E0", "A1", "direct", "block"), tags(cfg))
        val exit = cfg.getJSONArray("outbounds").getJSONObject(0)
        val stream = exit.getJSONObject("streamSettings")
        assertEquals("A1", stream.getJSONObject("sockopt").getString("dialerProxy"))
        assertEquals("sni-E0", stream.getJSONObject("realitySettings").getString("serverName"))
        assertEquals("uuid-E0", exit.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getJSONArray("users").getJSONObject(0).getString("id"))
        assertNull(cfg.getJSONArray("outbounds").getJSONObject(1).getJSONObject("streamSettings").optJSONObject("sockopt"))
        assertEquals(0, cfg.getJSONObject("routing").getJSONArray("rules").length())
    }

    @Test fun freedomHasNoProxyOutbound() {
        val cfg = JSONObject(ConfigBuilder.freedom(blockMax = true))
        assertEquals(listOf("direct", "block"), tags(cfg))
        assertEquals(2, cfg.getJSONObject("routing").getJSONArray("rules").length())
    }
}
