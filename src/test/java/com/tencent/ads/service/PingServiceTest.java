package com.tencent.ads.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tencent.ads.utility.Utils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInAdServer;

@RunWith(RobolectricTestRunner.class)
public class PingServiceTest {

    @Test
    public void sendsEventsAndSendsFailedOnesAgainAfterTheNextStart() throws Exception {
        StandInAdServer server = new StandInAdServer();
        Utils.initParams(RuntimeEnvironment.getApplication());
        PingService.getInstance().start();

        ReportEvent get = new ReportEvent();
        get.setUrl(server.base() + "/report?oid=1");
        Map<String, String> data = new HashMap<String, String>();
        data.put("t", "1000");
        get.setData(data);
        // With setNeedEncryptData, the report still carries t=1000 as a plain parameter and also
        // carries a data parameter.
        get.setNeedEncryptData(true);
        PingService.getInstance().doPing(get);
        ReportEvent post = new ReportEvent();
        post.setUrl(server.base() + "/monitor");
        post.setJson("{\"a\":\"广告\"}");
        PingService.getInstance().doPing(post);

        StandInAdServer.Received report = server.await("/report", 1, 5000).get(0);
        assertEquals("1000", report.params.get("t"));
        assertTrue(report.params.containsKey("data"));
        assertEquals("{\"a\":\"广告\"}", server.await("/monitor", 1, 5000).get(0).body);

        // nothing listens yet: the event is kept, and the next start() sends it again
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        ReportEvent late = new ReportEvent();
        late.setUrl("http://127.0.0.1:" + port + "/late?x=1");
        PingService.getInstance().doPing(late);
        // The 1 s sleep lets the failed attempt happen before the new server opens that port.
        Thread.sleep(1000);
        StandInAdServer later = new StandInAdServer(port);
        try {
            PingService.getInstance().start();
            assertEquals("1", later.await("/late", 1, 5000).get(0).params.get("x"));
        } finally {
            // Both servers are stopped even when the assertion fails.
            later.stop();
            server.stop();
        }
    }
}
