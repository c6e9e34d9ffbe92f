/*
 * Runs the ad path taken when the config sets enableLviewAdaptor to false, where a load asks /aid
 * for the video, then the ad list, then /getvmind for the ad videos' URLs. Other tests reuse a
 * preloaded list without a new request, check the step ping sent when a load ends early, load over
 * an open ad, and cancel a new request while an older worker is still in its callback. Each test
 * counts matching requests before it acts and compares with that count, so requests already in the
 * server's record do not change the result.
 */
package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.service.AdLoad;
import com.tencent.ads.service.AdRequestListener;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdService;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 1 on the non-adaptor path (config enableLviewAdaptor false), preload (3) and ending early (4). */
@RunWith(RobolectricTestRunner.class)
public class NonAdaptorPathTest {

    /**
     * Every test gets its server here, so enableLviewAdaptor false is passed each time.
     */
    private static StandInAdServer server() throws Exception {
        return AdHost.server("enableLviewAdaptor", "false");
    }

    @Test
    public void asksAidThenAdListThenVideoUrls() throws Exception {
        StandInAdServer server = server();
        // These counts are taken before the load; each assertion below expects exactly one more.
        int aids = server.received("/aid", "vid", "v1001").size();
        int lists = AdHost.adLists("v1001").size();
        int lookups = server.received("/getvmind", "vids", "ad30001|ad30002").size();
        AdHost host = new AdHost().load("v1001");

        assertEquals(aids + 1, server.received("/aid", "vid", "v1001").size());
        StandInAdServer.Received list = AdHost.adLists("v1001").get(lists);
        assertEquals("5001", list.params.get("l"));
        assertEquals("0", list.params.get("adaptor"));
        assertEquals(lookups + 1, server.received("/getvmind", "vids", "ad30001|ad30002").size());
        assertEquals(2, host.ads.length);
        // The first URL of the first ad is the /video/ URL that the /getvmind reply builds from
        // the ad's vid.
        assertTrue(host.ads[0].getUrlList().get(0).startsWith(server.base() + "/video/ad30001.mp4"));
    }

    @Test
    public void preloadedAdIsUsedWithoutAskingAgain() throws Exception {
        StandInAdServer server = server();
        new AdHost();
        AdHost preloader = new AdHost();
        // After the preload, the test waits for its /getvmind lookup and then 300 ms more, so the
        // preloaded ads are in place before the load that should use them.
        AdService.getInstance().preLoadAd(preloader.activity, preloader, new AdRequest("v1002", "cover1", 1));
        server.await("/getvmind", 1, 5000, "vids", "ad30003|ad30004");
        Thread.sleep(300);
        int lists = AdHost.adLists("v1002").size();
        int otherLists = AdHost.adLists("v1001").size();

        AdHost host = new AdHost().load("v1002");
        assertEquals(2, host.ads.length);
        // The ad-list count for v1002 must not grow, because the load is served from the preload.
        assertEquals(lists, AdHost.adLists("v1002").size());

        new AdHost().load("v1001");
        // A different vid still makes its own ad-list request, so the preload does not cover other
        // videos.
        assertEquals(otherLists + 1, AdHost.adLists("v1001").size());
    }

    @Test
    public void endingEarlySendsItsStepPing() throws Exception {
        StandInAdServer server = server();
        AdHost user = new AdHost();
        // Each ending is checked through the step ping that reaches the server: a user return
        // during loading, a finished video, and a failed play of an opened ad, each with its own
        // path, step and l.
        user.view.loadAd(new AdRequest("v1005", "cover1", AdView.TYPE_LOADING));
        user.view.informAdSkipped(AdView.SkipCause.USER_RETURN);
        assertStepPing(server, "/livemsg", "100", "208");

        AdHost finished = new AdHost();
        finished.view.loadAd(new AdRequest("v1005", "cover1", AdView.TYPE_LOADING));
        finished.view.informVideoFinished();
        assertStepPing(server, "/livemsg", "100", "300");

        AdHost failed = new AdHost().load("v1001").play();
        failed.view.informAdSkipped(AdView.SkipCause.PLAY_FAILED);
        assertStepPing(server, "/report", "200", "204");
        // After the main looper has run, the failed ad's view must be gone from its parent.
        AdHost.idle();
        assertEquals(null, failed.view.getParent());
    }

    @Test
    public void loadingOverAnOpenAdEndsItAndServesTheNewOne() throws Exception {
        server();
        AdHost host = new AdHost().load("v1001").play();
        // ads is cleared so that the value seen afterwards can only come from the v1002 load; it
        // must be v1002's first ad, ad30003, not the v1001 ad still open.
        host.ads = null;
        host.load("v1002");
        assertEquals("ad30003", host.ads[0].getVid());
    }

    @Test
    public void aNewRequestStaysCancelableWhenTheOldOneEndsAfterIt() throws Exception {
        server();
        new AdHost();
        final CountDownLatch oldAnswered = new CountDownLatch(1);
        final CountDownLatch newRequested = new CountDownLatch(1);
        final AtomicBoolean responded = new AtomicBoolean();
        // The old request's listener blocks inside onResponse until the new request has been made,
        // so the old worker ends after the new one started; cancelRequest must still mark the new
        // request canceled.
        AdLoad old = new AdLoad(new AdRequest("v1001", "cover1", AdView.TYPE_LOADING));
        old.setRequestListener(new AdRequestListener() {
            @Override
            public void onResponse(AdResponse response) {
                responded.set(true);
                oldAnswered.countDown();
                // A loop is used because an interrupt ends await early; the worker goes on waiting
                // until newRequested really reaches zero.
                while (newRequested.getCount() > 0) {
                    try {
                        newRequested.await();
                    } catch (InterruptedException e) {
                        // the new request interrupts this worker; it still ends after that request
                    }
                }
            }

            @Override
            public void onFailed(ErrorCode errorCode) {
                oldAnswered.countDown();
            }
        });
        AdService.getInstance().doRequest(old);
        assertTrue(oldAnswered.await(10, TimeUnit.SECONDS) && responded.get());
        AdLoad slow = new AdLoad(new AdRequest("v1005", "cover1", AdView.TYPE_LOADING));
        AdService.getInstance().doRequest(slow);
        newRequested.countDown();
        // Half a second lets the old worker leave onResponse before the cancel.
        Thread.sleep(500);
        AdService.getInstance().cancelRequest();
        assertTrue(slow.isCanceled());
    }

    /**
     * Fails, naming step and code, if no request to path with those step and l values arrives
     * within 5 seconds.
     */
    private static void assertStepPing(StandInAdServer server, String path, String step, String code)
            throws Exception {
        assertFalse("no step " + step + " ping with l=" + code,
                server.await(path, 1, 5000, "step", step, "l", code).isEmpty());
    }
}
