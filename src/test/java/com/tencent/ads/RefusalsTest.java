/*
 * Checks the code that onFailed gets for each way loadAd is refused or fails: first the checks
 * made before any request (empty or null request, post-roll type, mini view, play modes with ads
 * for cached video off, interval and daily limits), then the failures drawn from the server's
 * replies and the limits checked against them. resetAppConfig sets every AppAdConfig limit back
 * after each test, since AppAdConfig is one shared instance.
 */
package com.tencent.ads;

import static org.junit.Assert.assertEquals;

import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 2: each refusal and failure of loadAd reaches onFailed with its code. */
@RunWith(RobolectricTestRunner.class)
public class RefusalsTest {

    @After
    public void resetAppConfig() {
        AppAdConfig c = AppAdConfig.getInstance();
        c.setMinAdInterval(AppAdConfig.NOT_SET);
        c.setMaxAdFrequencyPerDay(AppAdConfig.NOT_SET);
        c.setMaxSameAdInterval(AppAdConfig.NOT_SET);
        c.setMaxAdAmount(AppAdConfig.NOT_SET);
        c.setMinVideoDurationForAd(AppAdConfig.NOT_SET);
        c.setEnableAdForCacheVideo(true);
    }

    private static AdRequest request(String vid, int type, int playMode, int pu) {
        AdRequest request = new AdRequest(vid, "cover1", type);
        request.setPlayMode(playMode);
        request.setPu(pu);
        return request;
    }

    @Test
    public void refusesBeforeAskingTheServer() throws Exception {
        AdHost.server();
        int lists = AdHost.adLists("v1001").size();
        assertEquals(113, new AdHost().load("").errorCode());
        assertEquals(113, new AdHost().load((AdRequest) null).errorCode());
        assertEquals(102, new AdHost().load(request("v1001", AdView.TYPE_POSTROLL, 1, -1)).errorCode());
        AdHost mini = new AdHost();
        mini.view.setMiniView(true);
        assertEquals(121, mini.load("v1001").errorCode());

        // With ads for cached video switched off, the cache, close-ad and hot-video play modes are
        // expected to get 115, 116 and 119.
        AppAdConfig.getInstance().setEnableAdForCacheVideo(false);
        assertEquals(115, new AdHost().load(request("v1001", 1, AdRequest.PLAY_CACHE, -1)).errorCode());
        assertEquals(116, new AdHost().load(request("v1001", 1, AdRequest.PLAY_CLOSE_AD, -1)).errorCode());
        assertEquals(119, new AdHost().load(request("v1001", 1, AdRequest.PLAY_HOT_VIDEO, -1)).errorCode());

        // An ad is marked as just played, so both a 600 s minimum interval and a daily maximum of
        // 0 apply; 603 comes back while the interval is set, and 601 once it is unset.
        AppConfigController.getInstance().setAdPlayedLastTime();
        AppAdConfig.getInstance().setMinAdInterval(600);
        AppAdConfig.getInstance().setMaxAdFrequencyPerDay(0);
        assertEquals(603, new AdHost().load("v1001").errorCode());
        AppAdConfig.getInstance().setMinAdInterval(AppAdConfig.NOT_SET);
        assertEquals(601, new AdHost().load("v1001").errorCode());

        // None of these loads reached the server: the ad-list count is unchanged.
        assertEquals(lists, AdHost.adLists("v1001").size());
    }

    @Test
    public void reportsWhatTheServersAnswersLeave() throws Exception {
        StandInAdServer server = AdHost.server();
        AdHost empty = new AdHost().load("v1003");
        assertEquals(101, empty.errorCode());
        empty.view.informVideoPlayed();
        assertEquals(2, server.await("/empty", 2, 5000, "vid", "v1003").size());

        assertEquals(201, new AdHost().load("unknown").errorCode());
        assertEquals(200, new AdHost().load(request("unknown", 1, 1, 2)).errorCode());
        assertEquals(230, new AdHost().load(request("v1001", 1, 1, 2)).errorCode());
        // With a 60-unit minimum video duration, v1004 is refused with 605.
        AppAdConfig.getInstance().setMinVideoDurationForAd(60);
        assertEquals(605, new AdHost().load("v1004").errorCode());
        assertEquals(202, new AdHost().load("v1006").errorCode());
        assertEquals(203, new AdHost().load("v1007").errorCode());
        assertEquals(205, new AdHost().load("v1005").errorCode());

        // Marking ads 30001 and 30002 as just played makes a 600 maximum same-ad interval refuse
        // v1001 with 602; with that unset, a maximum ad amount of 0 gives 604.
        AppConfigController.getInstance().setAdPlayedTime(30001);
        AppConfigController.getInstance().setAdPlayedTime(30002);
        AppAdConfig.getInstance().setMaxSameAdInterval(600);
        assertEquals(602, new AdHost().load("v1001").errorCode());
        AppAdConfig.getInstance().setMaxSameAdInterval(AppAdConfig.NOT_SET);
        AppAdConfig.getInstance().setMaxAdAmount(0);
        assertEquals(604, new AdHost().load("v1001").errorCode());
    }
}
