package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 7: AdConfig.update(true) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    /**
     * Polls every 50 ms until AdConfig reports an update at or after since, or 5 seconds pass; a
     * timeout does not fail here, and the extra 200 ms sleep runs either way.
     */
    private static void awaitUpdate(long since) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (AdConfig.getInstance().getLastUpdateTime() < since && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
    }

    @Test
    public void storesTheRepliesValuesAndTheyTakeEffect() throws Exception {
        StandInAdServer server = AdHost.server();
        // The log value set here differs from the /monitor? URL asserted after the update, so that
        // assertion can only pass if the update replaced it.
        AdHost.server("log", server.base() + "/before?");
        new AdHost();
        server.setController("frequency", "600");
        long since = System.currentTimeMillis();
        AdConfig.getInstance().update(true);
        awaitUpdate(since);

        StandInAdServer.Received post = server.received("/config").get(0);
        assertEquals("POST", post.method);
        assertTrue(post.body.contains("\"get_type\":\"sdkconfig\""));
        // Posts JSON with non-ASCII text to a URL with charset=utf8 and expects the server to
        // record the same text, after it decodes the body as UTF-8.
        InternetService.getXmlConfig(server.base() + "/config?charset=utf8", "{\"title\":\"广告\"}");
        assertEquals("{\"title\":\"广告\"}", server.received("/config", "charset", "utf8").get(0).body);
        assertEquals(600, AdConfig.getInstance().getFrequency());
        assertEquals(server.base() + "/monitor?", AdConfig.getInstance().getMonitorUrl());

        // With frequency 600 from the reply and one ad just finished, the next load of v1001 is
        // expected to fail with 206.
        AdHost host = new AdHost().load("v1001").play();
        host.playTo(5500);
        host.view.informAdFinished();
        assertEquals(1, server.await("/monitor", 1, 5000).size());
        Thread.sleep(1100); // the frequency check counts whole seconds since the last ad
        assertEquals(206, new AdHost().load("v1001").errorCode());

        // Switching the controller's ad value to false and updating again must turn isOpenAd off,
        // after which a load fails with 111.
        server.setController("ad", "false");
        since = System.currentTimeMillis();
        AdConfig.getInstance().update(true);
        awaitUpdate(since);
        assertFalse(AdConfig.getInstance().isOpenAd());
        assertEquals(111, new AdHost().load("v1001").errorCode());
    }
}
