/*
 * Hosts a pre-roll ad over a plain FrameLayout player. onCreate sends the ad request for the vid
 * in the intent. onReceiveAd attaches the ad view, tells it the first ad is prepared and starts a
 * wall-clock timer. reportPlayPosition then gives the view the time elapsed on that timer. The
 * received ads and any error are published in volatile fields, so that a caller such as
 * PlayerExample can poll them.
 */
package player;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

/**
 * A host as a video player app writes it: it loads a pre-roll ad over its player, plays the ads
 * with a simple clock and tells the ad view when they are prepared and finished.
 */
public class PlayerActivity extends Activity implements AdListener {
    /**
     * Intent extra key whose value becomes the vid of the AdRequest sent from onCreate.
     */
    public static final String EXTRA_VID = "vid";

    public FrameLayout player;
    public AdView adView;
    /**
     * Null until onReceiveAd runs; polling callers wait on it.
     */
    public volatile AdVideoItem[] ads;
    public volatile ErrorCode error;
    /**
     * Zero means the ads have not started, so reportPlayPosition answers 0 until onReceiveAd sets
     * it.
     */
    private volatile long clockStart = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = new FrameLayout(this);
        setContentView(player);

        adView = new AdView(this);
        adView.setAdListener(this);
        // Sent as soon as the activity is created, before any ad view is attached; the outcome
        // arrives through onReceiveAd or onFailed.
        adView.loadAd(new AdRequest(getIntent().getStringExtra(EXTRA_VID), "cover1", AdView.TYPE_LOADING));
    }

    /** Length of all the ads, in ms. */
    public int adsDuration() {
        // Call only after onReceiveAd has set ads. Durations are summed in ms, e.g. ads of 15000
        // and 5000 give 20000.
        int total = 0;
        for (AdVideoItem ad : ads) {
            total += ad.getDuration();
        }
        return total;
    }

    @Override
    public void onReceiveAd(AdVideoItem[] adVideoItems, int adType) {
        ads = adVideoItems;
        adView.attachTo(player);
        // the player has buffered the first ad's URL and starts playing
        adView.informAdPrepared();
        // Started after informAdPrepared, so positions count from the moment the first ad plays.
        clockStart = System.currentTimeMillis();
    }

    @Override
    public void onFailed(ErrorCode errorCode) {
        error = errorCode;
    }

    @Override
    public int reportPlayPosition() {
        // For example, 2500 ms after onReceiveAd this returns 2500.
        return clockStart == 0 ? 0 : (int) (System.currentTimeMillis() - clockStart);
    }

    @Override
    public int getDevice() {
        return 0;
    }

    /**
     * The remaining callbacks need no action in this host.
     */
    @Override public void onSkipAdClicked() { }
    @Override public void onWarnerTipClick() { }
    @Override public void onLandingViewWillPresent() { }
    @Override public void onLandingViewPresented() { }
    @Override public void onLandingViewClosed() { }
    @Override public void onReturnClicked() { }
    @Override public void onFullScreenClicked() { }
    @Override public void onPauseAdApplied() { }
    @Override public void onResumeAdApplied() { }
    @Override public void onShareToWXFriend(String qid, String cid, String pic, String url) { }
    @Override public void onShareToWXGroup(String qid, String cid, String pic, String url) { }
}
