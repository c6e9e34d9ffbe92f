/*
 * Drives PlayerActivity through one pre-roll. It points the library at a StandInAdServer and
 * builds the activity with a vid. It then polls until ads or an error arrive and lets the host's
 * clock run past the ads' total length. Finally it calls informAdFinished and prints what the
 * server recorded. Work queued on the main looper runs only inside idle(), so every wait loop
 * calls it.
 */
package player;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.ads.data.AdVideoItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInAdServer;

/**
 * Runs the example host under Robolectric against the stand-in ad server, and prints what the
 * host received and what the server recorded. Run it with: mvn -P example test
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    @Test
    public void playsAPreRollAd() throws Exception {
        StandInAdServer server = new StandInAdServer();
        // Must come before the activity is built, because onCreate already sends the ad request.
        server.pointAt(RuntimeEnvironment.getApplication());
        Intent intent = new Intent().putExtra(PlayerActivity.EXTRA_VID, "v1001");
        PlayerActivity host = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();

        // No timeout: the loop ends only once onReceiveAd or onFailed has run.
        while (host.ads == null && host.error == null) {
            idle();
        }
        if (host.error != null) {
            System.out.println("onFailed: " + host.error.getCode() + " " + host.error.getMsg());
            return;
        }
        System.out.println("onReceiveAd: " + host.ads.length + " ads");
        for (AdVideoItem ad : host.ads) {
            System.out.println("  vid=" + ad.getVid() + " duration=" + ad.getDuration() + " ms urls=" + ad.getUrlList());
        }
        // Runs main-looper work left over from onReceiveAd before the parent is checked.
        idle();
        System.out.println("attached over the player: " + (host.adView.getParent() == host.player));

        // the player's clock runs through the ads
        while (host.reportPlayPosition() < host.adsDuration() + 300) {
            idle();
        }
        host.adView.informAdFinished();
        // Waits up to 5000 ms for one /monitor request, so the list printed below includes it.
        server.await("/monitor", 1, 5000);
        idle();
        System.out.println("view removed after informAdFinished: " + (host.adView.getParent() == null));

        System.out.println("the server received:");
        for (StandInAdServer.Received r : server.received()) {
            // Requests to these three paths are left out of the printout; only the rest are shown.
            if (!r.path.equals("/livemsg") && !r.path.equals("/getvmind") && !r.path.equals("/aid")) {
                System.out.println("  " + r.method + " " + r.path + " oid=" + r.params.get("oid")
                        + (r.params.containsKey("t") ? " t=" + r.params.get("t") + " lcount=" + r.params.get("lcount") : "")
                        + (r.body.isEmpty() ? "" : " " + r.body));
            }
        }
        server.stop();
    }

    /**
     * The 100 ms sleep gives background threads time to post their work; idle then runs everything
     * queued on the main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
