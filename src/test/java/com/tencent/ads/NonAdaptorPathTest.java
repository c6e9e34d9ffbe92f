package com.tencent.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.service.AdService;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 1 on the non-adaptor path (config enableLviewAdaptor false), preload (3) and ending early (4). */
@RunWith(RobolectricTestRunner.class)
public class NonAdaptorPathTest {

    private static StandInAdServer server() throws Exception {
        return AdHost.server("enableLviewAdaptor", "false");
    }

    private static StandInAdServer.Received last(StandInAdServer server, String path) {
        List<StandInAdServer.Received> list = server.received(path);
        return list.get(list.size() - 1);
    }

    @Test
    public void asksAidThenAdListThenVideoUrls() throws Exception {
        StandInAdServer server = server();
        AdHost host = new AdHost().load("v1001");

        assertEquals("v1001", last(server, "/aid").params.get("vid"));
        StandInAdServer.Received list = last(server, "/livemsg");
        assertEquals("5001", list.params.get("l"));
        assertEquals("0", list.params.get("adaptor"));
        assertEquals("ad30001|ad30002", last(server, "/getvmind").params.get("vids"));
        assertEquals(2, host.ads.length);
        assertTrue(host.ads[0].getUrlList().get(0).startsWith(server.base() + "/video/ad30001.mp4"));
    }

    @Test
    public void preloadedAdIsUsedWithoutAskingAgain() throws Exception {
        StandInAdServer server = server();
        new AdHost();
        AdHost preloader = new AdHost();
        AdService.getInstance().preLoadAd(preloader.activity, preloader, new AdRequest("v1002", "cover1", 1));
        server.await("/getvmind", server.received("/getvmind").size() + 1, 5000);
        Thread.sleep(300);
        int lists = server.received("/livemsg").size();

        AdHost host = new AdHost().load("v1002");
        assertEquals(2, host.ads.length);
        assertEquals(lists, server.received("/livemsg").size());

        new AdHost().load("v1001");
        assertEquals(lists + 1, server.received("/livemsg").size());
    }

    @Test
    public void endingEarlySendsItsStepPing() throws Exception {
        StandInAdServer server = server();
        AdHost user = new AdHost();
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
        AdHost.idle();
        assertEquals(null, failed.view.getParent());
    }

    private static void assertStepPing(StandInAdServer server, String path, String step, String code)
            throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            for (StandInAdServer.Received r : server.received(path)) {
                if (step.equals(r.params.get("step")) && code.equals(r.params.get("l"))) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        assertNotNull("no step " + step + " ping with l=" + code, null);
    }
}
