/*
 * Plays pre-roll ads on the adaptor path, where the ad-list reply already carries the aid fields
 * and, for merged videos, the URLs, so no /aid request is made. Other tests cover a cached video
 * file taking the first place among an ad's URLs, MMA exposures going through Countly, and
 * cookies: the server's cookie sent back, kept by saveCookie, matched by domain in
 * PersistentCookieStore and kept out of AdRequest.toString.
 */
package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.mma.mobile.tracking.api.Countly;
import com.tencent.ads.network.PersistentCookieStore;
import com.tencent.ads.service.AdCookie;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;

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
        // Counts taken before the load; each later assertion waits for or expects one more than
        // these.
        int lists = AdHost.adLists("v1001").size();
        int reports = server.received("/report", "oid", "30001").size();
        int lastReports = server.received("/report", "oid", "30002").size();
        int monitors = server.received("/monitor").size();
        AdRequest request = new AdRequest("v1001", "cover1", AdView.TYPE_LOADING);
        AdHost host = new AdHost().load(request);

        assertEquals(2, host.ads.length);
        assertEquals("ad30001", host.ads[0].getVid());
        assertEquals(3000, host.ads[0].getDuration());
        assertTrue(host.ads[1].getUrlList().get(0).startsWith(server.base() + "/video/ad30002.mp4"));
        assertEquals(lists + 1, AdHost.adLists("v1001").size());
        assertEquals("1", AdHost.adLists("v1001").get(lists).params.get("adaptor"));
        assertTrue(server.received("/aid").isEmpty());

        host.play();
        // play() places the ad view inside the player view.
        assertSame(host.player, host.view.getParent());
        host.playTo(1200);
        // Playing to 1200 ms must bring the first ad's report, whose t is the same 1200 passed to
        // playTo and whose lcount is 1.
        StandInAdServer.Received report = server.await("/report", reports + 1, 5000, "oid", "30001").get(reports);
        assertEquals("30001", report.params.get("oid"));
        assertEquals("1200", report.params.get("t"));
        assertEquals("1", report.params.get("lcount"));

        int played = AppConfigController.getInstance().getAdPlayedAmount();
        // Playing to 4000 ms goes past the first ad's 3000 ms, and finishing then sends one
        // monitor POST whose adStat lists both oids.
        host.playTo(4000);
        host.view.informAdFinished();
        JSONObject monitor = new JSONObject(server.await("/monitor", monitors + 1, 5000).get(monitors).body);
        assertEquals("30001,30002", monitor.getJSONObject("adStat").getString("oid"));
        // a report made again from the same monitor lists each oid once
        assertEquals("30001,30002", request.getAdMonitor().toJsonObject().getJSONObject("adStat").getString("oid"));
        AdHost.idle();
        assertNull(host.view.getParent());
        // The played amount rises by one for the whole run of two ads, not by one per ad.
        assertEquals(played + 1, AppConfigController.getInstance().getAdPlayedAmount());
        assertEquals(lastReports + 1, server.await("/report", lastReports + 1, 5000, "oid", "30002").size());
    }

    @Test
    public void takesMergedUrlsFromTheAdListAndACachedFileBeforeThem() throws Exception {
        StandInAdServer server = AdHost.server();
        AdHost.idle();
        new AdHost();
        // An empty file at the cache path for ad30004's shd video is enough here; only its path
        // and its presence are asserted.
        File cached = new File(AdVideoCache.getVideoFileName("ad30004", "shd"));
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        int lookups = server.received("/getvmind").size();
        AdHost host = new AdHost().load("v1002");

        // The /getvmind count stays the same, since the URLs come from the ad list itself.
        assertEquals(lookups, server.received("/getvmind").size());
        assertTrue(host.ads[0].getUrlList().get(0).startsWith(server.base() + "/video/ad30003.mp4"));
        // The cached file's path comes before any network URL of the second ad, and isCache is
        // set.
        assertEquals(cached.getPath(), host.ads[1].getUrlList().get(0));
        assertTrue(host.ads[1].isCache());
    }

    @Test
    public void sendsMmaExposuresThroughCountly() throws Exception {
        StandInAdServer server = AdHost.server();
        // MMA use is switched on for this test only and turned off in finally, so later tests send
        // no exposures through Countly.
        AppAdConfig.getInstance().setUseMma(true);
        try {
            // an exposure that the tracking server refused is sent again by the config check of the next load
            Countly.sharedInstance().onExpose(server.base() + "/livemsg?vid=v1006&mma=refused");
            AdHost host = new AdHost().load("v1001").play();
            host.playTo(100);
            // The /mma/expose URL from the ad list's reportUrlSDK must arrive, carrying oid 30001.
            assertEquals("30001", server.await("/mma/expose", 1, 5000).get(0).params.get("oid"));
            // Two mma=refused requests are expected: the first send and the resend.
            assertEquals(2, server.await("/livemsg", 2, 5000, "mma", "refused").size());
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
        // A new PersistentCookieStore must return the standin cookie for this host, which shows
        // that saveCookie wrote it to storage that a new store reads.
        List<HttpCookie> kept = new PersistentCookieStore().get(new URI(server.base() + "/aid"));
        assertFalse(kept.isEmpty());
        assertEquals("standin", kept.get(0).getName());

        // a domain matches at a dot only, and a session cookie comes back
        PersistentCookieStore store = new PersistentCookieStore();
        HttpCookie shared = new HttpCookie("sid", "1");
        shared.setDomain("example.com");
        store.add(new URI("http://badexample.com/"), shared);
        assertTrue(store.get(new URI("http://example.com/")).isEmpty());
        store.add(new URI("http://www.example.com/"), shared);
        assertEquals(1, store.get(new URI("http://a.example.com/")).size());
        assertTrue(store.get(new URI("http://badexample.com/")).isEmpty());
        store.add(new URI("http://session.test/"), new HttpCookie("session", "1"));
        assertEquals(1, store.get(new URI("http://session.test/")).size());

        AdRequest login = new AdRequest("v1001", "cover1", AdView.TYPE_LOADING);
        // The login cookie's value must not show in toString; it is set back to null afterwards.
        login.setLoginCookie("uin=o1; skey=@secret");
        assertFalse(login.toString().contains("@secret"));
        login.setLoginCookie(null);
    }
}
