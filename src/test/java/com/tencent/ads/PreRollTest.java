package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.network.PersistentCookieStore;
import com.tencent.ads.service.AdCookie;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.utility.AdVideoCache;

import java.io.File;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 1 on the adaptor path, and the MMA and cookie jobs that ride on it. */
@RunWith(RobolectricTestRunner.class)
public class PreRollTest {

    @Test
    public void playsAPreRollAdFromItsStartToItsEnd() throws Exception {
        StandInAdServer server = AdHost.server();
        int lists = AdHost.adLists("v1001").size();
        int reports = server.received("/report", "oid", "30001").size();
        int lastReports = server.received("/report", "oid", "30002").size();
        int monitors = server.received("/monitor").size();
        AdHost host = new AdHost().load("v1001");

        assertEquals(2, host.ads.length);
        assertEquals("ad30001", host.ads[0].getVid());
        assertEquals(3000, host.ads[0].getDuration());
        assertTrue(host.ads[1].getUrlList().get(0).startsWith(server.base() + "/video/ad30002.mp4"));
        assertEquals(lists + 1, AdHost.adLists("v1001").size());
        assertEquals("1", AdHost.adLists("v1001").get(lists).params.get("adaptor"));
        assertTrue(server.received("/aid").isEmpty());

        host.play();
        assertSame(host.player, host.view.getParent());
        host.playTo(1200);
        StandInAdServer.Received report = server.await("/report", reports + 1, 5000, "oid", "30001").get(reports);
        assertEquals("30001", report.params.get("oid"));
        assertEquals("1200", report.params.get("t"));
        assertEquals("1", report.params.get("lcount"));

        int played = AppConfigController.getInstance().getAdPlayedAmount();
        host.playTo(4000);
        host.view.informAdFinished();
        JSONObject monitor = new JSONObject(server.await("/monitor", monitors + 1, 5000).get(monitors).body);
        assertEquals("30001,30002", monitor.getJSONObject("adStat").getString("oid"));
        AdHost.idle();
        assertNull(host.view.getParent());
        assertEquals(played + 1, AppConfigController.getInstance().getAdPlayedAmount());
        assertEquals(lastReports + 1, server.await("/report", lastReports + 1, 5000, "oid", "30002").size());
    }

    @Test
    public void takesMergedUrlsFromTheAdListAndACachedFileBeforeThem() throws Exception {
        StandInAdServer server = AdHost.server();
        AdHost.idle();
        new AdHost();
        File cached = new File(AdVideoCache.getVideoFileName("ad30004", "shd"));
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        int lookups = server.received("/getvmind").size();
        AdHost host = new AdHost().load("v1002");

        assertEquals(lookups, server.received("/getvmind").size());
        assertTrue(host.ads[0].getUrlList().get(0).startsWith(server.base() + "/video/ad30003.mp4"));
        assertEquals(cached.getPath(), host.ads[1].getUrlList().get(0));
        assertTrue(host.ads[1].isCache());
    }

    @Test
    public void sendsMmaExposuresThroughCountly() throws Exception {
        StandInAdServer server = AdHost.server();
        AppAdConfig.getInstance().setUseMma(true);
        try {
            AdHost host = new AdHost().load("v1001").play();
            host.playTo(100);
            assertEquals("30001", server.await("/mma/expose", 1, 5000).get(0).params.get("oid"));
        } finally {
            AppAdConfig.getInstance().setUseMma(false);
        }
    }

    @Test
    public void sendsBackTheServersCookieAndKeepsItAfterSaveCookie() throws Exception {
        StandInAdServer server = AdHost.server();
        new AdHost().load("v1001");
        int lists = AdHost.adLists("v1001").size();
        new AdHost().load("v1001");

        String cookie = AdHost.adLists("v1001").get(lists).cookie;
        assertTrue(cookie, cookie != null && cookie.contains("standin="));

        AdCookie.getInstance().saveCookie();
        List<HttpCookie> kept = new PersistentCookieStore().get(new URI(server.base() + "/aid"));
        assertFalse(kept.isEmpty());
        assertEquals("standin", kept.get(0).getName());
    }
}
