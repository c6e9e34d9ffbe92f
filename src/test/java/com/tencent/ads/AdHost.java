/*
 * Test harness that plays a player app's part. Each instance builds a Robolectric activity whose
 * content is a FrameLayout player, creates an AdView and registers itself as the view's listener.
 * Tests call load, which waits for onReceiveAd or onFailed, then play to attach and start the ads,
 * then playTo to move the reported position. The test class shares one StandInAdServer through the
 * static server(...). idle() runs main-looper work between steps.
 */
package com.tencent.ads;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StandInAdServer;

/** A host as a player app joins the library: an activity, its player, an AdView and a listener. */
public class AdHost implements AdListener {
    /**
     * Created on the first server() call and reused afterwards; nothing in this class stops or
     * clears it.
     */
    private static StandInAdServer server;

    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final FrameLayout player = new FrameLayout(activity);
    public AdView view;
    public volatile AdVideoItem[] ads;
    public volatile ErrorCode error;
    /**
     * Returned as is by reportPlayPosition; only playTo changes it.
     */
    public volatile int position;
    public volatile boolean landingClosed;

    /**
     * The stand-in server of this test class, with the settings that point the library at it
     * written before the first AdView, extra pairs after them.
     */
    public static StandInAdServer server(String... extra) throws Exception {
        if (server == null) {
            server = new StandInAdServer();
        }
        // Runs on every call, not only when the server is created, so each call rewrites the
        // settings with its own extra pairs, e.g. server("fullsreen", "true").
        server.pointAt(RuntimeEnvironment.getApplication(), extra);
        return server;
    }

    /** The ad-list requests for the vid that have arrived, leaving out step pings. */
    public static List<StandInAdServer.Received> adLists(String vid) {
        // Returns only the requests that have arrived so far and does not wait; the pair filtering
        // is done by received.
        return server.received("/livemsg", "vid", vid, "step", null);
    }

    public AdHost() {
        // Makes the player the window's content, so views attached to it sit under the decor view
        // where ClickThroughTest searches.
        activity.setContentView(player);
        view = new AdView(activity);
        view.setAdListener(this);
    }

    public AdHost load(String vid) throws Exception {
        return load(new AdRequest(vid, "cover1", AdView.TYPE_LOADING));
    }

    /** Loads the ad and waits for onReceiveAd or onFailed. */
    public AdHost load(AdRequest request) throws Exception {
        view.loadAd(request);
        return await();
    }

    public AdHost await() throws Exception {
        // Gives up after 15 s without failing; ads and error then stay null, and play's
        // assertNotNull reports it.
        long end = System.currentTimeMillis() + 15000;
        while (ads == null && error == null && System.currentTimeMillis() < end) {
            idle();
        }
        // One extra idle after the result runs main-looper work queued after the callback.
        idle();
        return this;
    }

    /** Attaches the view over the player and starts the ads. */
    public AdHost play() throws Exception {
        // The message names the error code, or reads "no ads: null" when the load timed out
        // without an error.
        assertNotNull("no ads: " + (error == null ? null : error.getCode()), ads);
        view.attachTo(player);
        // informAdPrepared follows attachTo, the same order PlayerActivity uses.
        view.informAdPrepared();
        idle();
        return this;
    }

    /** Lets the countdown thread see the play position. */
    public void playTo(int ms) throws Exception {
        position = ms;
        // The 600 ms give the thread that reads the position time to poll the new value before the
        // looper runs.
        Thread.sleep(600);
        idle();
    }

    public int errorCode() {
        // Zero stands for no error, so tests can compare codes without a null check.
        return error == null ? 0 : error.getCode();
    }

    public static void idle() throws InterruptedException {
        // The sleep is 50 ms; await repeats this until a result arrives or its deadline passes.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onReceiveAd(AdVideoItem[] adVideoItems, int adType) {
        ads = adVideoItems;
    }

    @Override
    public void onFailed(ErrorCode errorCode) {
        error = errorCode;
    }

    @Override
    public int reportPlayPosition() {
        return position;
    }

    @Override
    public void onLandingViewClosed() {
        // Set when the listener hears the close; clickPings... in ClickThroughTest checks it after
        // closing the landing view.
        landingClosed = true;
    }

    @Override public int getDevice() { return 0; }
    @Override public void onSkipAdClicked() { }
    @Override public void onWarnerTipClick() { }
    @Override public void onLandingViewWillPresent() { }
    @Override public void onLandingViewPresented() { }
    @Override public void onReturnClicked() { }
    @Override public void onFullScreenClicked() { }
    @Override public void onPauseAdApplied() { }
    @Override public void onResumeAdApplied() { }
    @Override public void onShareToWXFriend(String qid, String cid, String pic, String url) { }
    @Override public void onShareToWXGroup(String qid, String cid, String pic, String url) { }
}
