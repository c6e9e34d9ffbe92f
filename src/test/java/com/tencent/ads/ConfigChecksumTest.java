/*
 * Serves a config whose checksum header is wrong and checks three results. AdConfig keeps the
 * frequency of 7 it had, /config was fetched only once, and a feedback with errortype 401 reaches
 * the server once the ping sender runs.
 */
package com.tencent.ads;

import static org.junit.Assert.assertEquals;

import com.tencent.ads.service.AdConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInAdServer;

/** Job 7's check: a config reply whose md5 header does not match its body. */
@RunWith(RobolectricTestRunner.class)
public class ConfigChecksumTest {

    @Test
    public void replyWithAWrongMd5ChangesNothingAndSendsFeedback401() throws Exception {
        StandInAdServer server = AdHost.server();
        // md5=bad makes the stand-in send a wrong sdk-xml-check header
        AdHost.server("updateurl", server.base() + "/config?md5=bad", "frequency", "7");
        new AdHost();
        // The reply would carry frequency 600, so reading 7 afterwards shows that the reply was
        // ignored.
        server.setController("frequency", "600");
        AdConfig.getInstance().update(true);
        // Gives the update time to complete before the next step.
        Thread.sleep(1000);
        // loading an ad starts the ping sender, which sends the feedback kept meanwhile
        new AdHost().load("v1001");

        assertEquals("401", server.await("/feedback", 1, 5000).get(0).params.get("errortype"));
        assertEquals(1, server.received("/config").size());
        assertEquals(7, AdConfig.getInstance().getFrequency());
    }
}
