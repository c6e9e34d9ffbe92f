/*
 * Shows video ads over a host player inside a FrameLayout: pre-roll and post-roll video ads
 * (TYPE_LOADING, TYPE_POSTROLL) and a pause-screen image ad (TYPE_PAUSE). The host sets an
 * AdListener and calls loadAd. After its checks, loadNormalAd or loadPauseAd gets a response,
 * either from a preload held in AdStore or through AdService. handleAdResponse then filters the
 * items, sets up stats and volume and posts UI creation, and attachTo puts the view on screen.
 * While ads play, CountDownRunnable polls the listener's play position about every 200 ms on its
 * own thread, moves mCurrentAdItemIndex from item to item, drives the countdown and detail button
 * and sends progress pings; view changes from that thread and from the broadcast receivers go
 * through mHandler messages. The host ends a run with informAdFinished or informAdSkipped, both of
 * which reach stopAd and then destroy, which unregisters receivers, sends one monitor ping
 * carrying mErrorCode and clears the listener.
 */
package com.tencent.ads.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.data.DownloadItem;
import com.tencent.ads.data.LoadAdItem;
import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdCookie;
import com.tencent.ads.service.AdDownloader;
import com.tencent.ads.service.AdLoad;
import com.tencent.ads.service.AdMediaItemStat;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdQuality;
import com.tencent.ads.service.AdRequestListener;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdService;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.service.AppAdConfig;
import com.tencent.ads.service.AppConfigController;
import com.tencent.ads.service.LoadService;
import com.tencent.ads.service.PingService;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance serves many requests in turn: initCommonParams and initLoadingAdParams reset the
 * per-request fields, while the receivers and the countdown runnable are created lazily and
 * reused, and the overlay views are rebuilt by createUi for each video ad.
 */
public class AdView extends FrameLayout {

    private static final String TAG = "AdView";

    /**
     * Pre-roll type, compared with AdRequest.getAdType(); it and TYPE_POSTROLL share the normal
     * video path (loadNormalAd, addNormalAd), and a TV app accepts only this type.
     */
    public static final int TYPE_LOADING = 1;

    /**
     * Pause-screen image ad; loadAd accepts it only in landscape and sends it through loadPauseAd
     * and, once attached, addPauseAd.
     */
    public static final int TYPE_PAUSE = 2;

    /**
     * Post-roll type; on error EC101 fireFailedEvent keeps the view alive so informVideoFinished
     * can send the empty pings and destroy it.
     */
    public static final int TYPE_POSTROLL = 3;

    /**
     * Reason given to informAdSkipped. PLAY_FAILED maps to EC204 and PLAY_STUCK to EC207.
     * REQUEST_TIMEOUT cancels loading and maps to EC300. USER_RETURN cancels and maps to EC208
     * only while loading is unfinished. The other causes leave mErrorCode as it was.
     */
    public static enum SkipCause {
        USER_SKIP, USER_RETURN, REQUEST_TIMEOUT, APP_CLOSE, PLAY_FAILED, PLAY_STUCK, OTHER_REASON
    };
    
    /**
     * Lifecycle marker. loadAd checks for OPENED (set by showUI) to end an ad still on screen,
     * close() runs its body only when not CLOSED, and destroy() returns early on DESTROYED once
     * the monitor ping has gone out; remove() sets REMOVED and loadPauseAd resets to DEFAULT.
     */
    private static enum ViewState {
        DEFAULT,
        RESIZED,
        HIDDEN,
        OPENED,
        REMOVED,
        CLOSED,
        DESTROYED,
    }
    
    /**
     * Both app flags are set once in initialize from AdSetting.CURRENT_APP; the TV flag hides most
     * controls and limits loading to pre-roll, the news flag drops the return button and changes
     * the full-screen button.
     */
    private boolean mIsTVApp = false;
    private boolean mIsNewsApp = false;
    /**
     * While true, loadAd fails at once with EC121, and showAd leaves the visibility chosen by
     * setMiniView.
     */
    private boolean mIsMiniView = false;
    /**
     * Parent given to attachTo. addNormalAd adds this view to it; addPauseAd only checks that it
     * is set and then adds the view to the activity content view. destroy() clears it.
     */
    private ViewGroup mAnchor = null;
    
    /** 视图状态 */
    private ViewState mViewState;
    
    // 广告结束原因
    private SkipCause mSkipCause = null;

    /**
     * Receives all callbacks and supplies reportPlayPosition to the countdown loop. destroy()
     * clears it, so a host that loads again after a finished or failed ad must call setAdListener
     * again to get callbacks.
     */
    private AdListener mAdListener;
    private Context mContext;

    /**
     * Set by informAdPrepared; until then CountDownRunnable ticks without reading positions.
     */
    private boolean isAdPrepared;
    /**
     * True once a response or error for the current request has been handled, from a preload or
     * from AdLoad. informVideoFinished treats false as a timeout, and a USER_RETURN skip reports
     * EC208 only while it is false.
     */
    private boolean isAdLoadingFinished = false;

    /** 广告数据相关，缓存广告数据 */
    private AdResponse mAdResponse;

    /**
     * Items that carry no video but have oid 1, collected by getValidAd; doEmptyPing reports and
     * removes them, partly as playback moves on and wholly at the end.
     */
    private ArrayList<AdItem> mEmptyAdList;// there may be a few empty ads

    /** 当前正在播放的广告索引，从0开始 */
    private int mCurrentAdItemIndex;

    /** 当前播放广告类型 */
    private int mAdType = -1;

    /**
     * One entry per item of the filtered response array, at the same index (a single entry for a
     * pause ad); handed to the monitor and updated with played time (videopt), item time (videott)
     * and landing-page quality.
     */
    private AdMediaItemStat[] mAdMediaItemStats;

    /**
     * Wall-clock millis when the current item started, set by informAdPrepared and
     * informCurrentAdIndex; 0 means not started, and stopAd then skips recording videott.
     */
    private long mStartLoadTime = 0;
    /**
     * Music-stream volume the ad is playing at, 0 when muted; VolumeReceiver keeps it in step with
     * the system.
     */
    private int mCurrentVolume;
    /**
     * Last non-zero ad volume, used by the mute button to unmute and by resumeAdVolume to decide
     * what to restore.
     */
    private int mLastUnmuteVolume;

    // not mute when headset is out
    private boolean shouldBeResumed;
    /**
     * True right after the volume receiver is registered; the first headset broadcast it sees only
     * clears this flag and is otherwise ignored.
     */
    private boolean isInitReceive = true;
    /**
     * Music-stream volume read before the ad lowered it; resumeAdVolume puts it back when the user
     * did not change the volume during the ad.
     */
    private int mVideoVolume;

    /**
     * Created once in initLoadingAdParams and reused; each thread started by updateCountDown runs
     * this same object, so stop() ends whichever thread is running it.
     */
    private CountDownRunnable mCountDownRunnable;
    /**
     * Thread running mCountDownRunnable; updateCountDown replaces it when it has died or the
     * runnable was stopped.
     */
    private Thread mCountDownThread;

    /** 落地页相关 */
    private AdPage mAdPage = null;
    
    /** 控制广告条、详情按钮 */
    private boolean isAdLoadSuc;
    /**
     * Set on the first valid play position; stopAd reports EC301 when items loaded (isAdLoadSuc)
     * but this never became true.
     */
    private boolean isPlayed;     
    /**
     * Keeps the 200 ms loop from posting MESSAGE_SHOW_DETAIL again for the same item;
     * MESSAGE_HIDE_DETAIL clears it when the next item starts.
     */
    private boolean detailShowed;

    /** 点击相关 */
    private String mClickTextDesc;

    /** 相关变量 */
    private int mLastCountdown;
    /**
     * Sum of getDuration() over the kept items, in the milliseconds reportPlayPosition uses;
     * handleAdResponse adds to it, so initLoadingAdParams must zero it first.
     */
    private int mAdTotalDuration;
    /**
     * Last position reported by the listener, returned by getAdPlayedDuration.
     */
    private int mAdPlayedDuration;
    /**
     * Previous accepted position; isValidPosition ignores a repeat of it so a paused player does
     * not re-run the tick's work.
     */
    private int mLastPlayPosition;

    /**
     * Collects request metrics and is sent once per request by handleMonitorPing; taken from the
     * request, or from the preloaded request when one matches.
     */
    private AdMonitor mAdMonitor;

    /**
     * Current request; isHollyWoodVip and the step pings read it.
     */
    private AdRequest mAdRequest;
    /**
     * Registered in addNormalAd for non-TV apps and unregistered in destroy.
     */
    private BroadcastReceiver mVolumeReceiver;
    /**
     * Registered on a download-ad click and unregistered in destroy.
     */
    private BroadcastReceiver mInstallReceiver;
    /**
     * Set in handleAdResponse for non-TV apps; while null, setAdVolume, getCurrentVolume and
     * resumeAdVolume do nothing.
     */
    private AudioManager mAudioManager;

    private AppConfigController mAppConfigController;
    /**
     * First item of the unfiltered response, kept before filtering so doStepPing can report EC204,
     * EC301 and EC602 against it even when no item survives.
     */
    private AdItem mFirstAdItem;
    private AdConfig mAdConfig;
    private AppAdConfig mAppAdConfig;

    /** 防连点 */
    private boolean isClickWait;

    /** 配置文件相关 */
    private boolean cIsTestUser; // 测试用户，无限制
    private boolean cIsFullScreen; // video全屏
    private boolean cIsOpenSkip; // 跳过广告SDK
    private boolean cIsOpenCache; // 广告缓存
    private boolean cIsShowDetailButton; // 是否需要展示“详情”按钮
    /**
     * Compared in seconds with the rounded offset into the current item; handleAdResponse replaces
     * it with the app config value when that is set.
     */
    private int cDetailShowTime; // “详情”按钮展示的时间点

    /**
     * Error for the current request; fireFailedEvent passes it to the listener, stopAd may replace
     * it with EC301, and handleMonitorPing sends it through doStepPing.
     */
    private ErrorCode mErrorCode = null;
    
    /**
     * Makes handleMonitorPing send one monitor ping per request; reset in initCommonParams.
     */
    private boolean hasMonitorPinged = false;

    /**
     * The context is used for receivers, activities and system services; addPauseAd casts it to
     * Activity, so pause ads need an Activity context.
     */
    public AdView(Context context) {
        super(context);

        mContext = context;
        
        initialize();
    }

    /**
     * Reads device parameters and cookies, sets the app flags, then caches the config singletons;
     * initConfigParams reads mAdConfig, so it has to come last.
     */
    private void initialize() {
        initGlobalParams(mContext);
        
        if (AdSetting.CURRENT_APP == AdSetting.APP.TV) {
            mIsTVApp = true;
        } else if (AdSetting.CURRENT_APP == AdSetting.APP.NEWS) {
            mIsNewsApp = true;
        }

        mAppConfigController = AppConfigController.getInstance();
        mAdConfig = AdConfig.getInstance();
        mAppAdConfig = AppAdConfig.getInstance();

        initConfigParams();
    }

    /**
     * Also hands the listener's device to AdStore; passing null only clears the listener.
     */
    public void setAdListener(AdListener listener) {
        mAdListener = listener;

        if (listener != null) {
            AdStore.getInstance().setDevice(listener.getDevice());
        }
    }

    public void removeAdListener() {
        mAdListener = null;
    }

    /**
     * Resets per-request state and links the request to any matching preload. When AdStore holds a
     * preload, the request adopts the preload's request id and monitor so reports from both join
     * up, and the start time becomes now; otherwise the request's own monitor is initialised. A
     * null request returns at once and leaves every field as it was.
     */
    private void initCommonParams(AdRequest request) {
        if (request == null) {
            return;
        }

        mAdRequest = request;
        
        // 监控对象初始化
        mAdMonitor = mAdRequest.getAdMonitor();
        // The monitor read here may be replaced by the preloaded request's monitor a few lines
        // below.
        mAdMonitor.setPu(request.getPu());
        
        // 更新配置文件
        AdConfig.getInstance().update();

        PingService.getInstance().start();

        if (request != null) {
            mAdMonitor.setRequestId(request.getRequestId());
        }

        if (!AdStore.getInstance().hasPreLoadAd(request)) {
            mAdMonitor.init();
        } else {
            LoadAdItem loadAdItem = AdStore.getInstance().getPreLoadAd(request);
            if (loadAdItem != null && loadAdItem.getAdRequest() != null) {
                // 复用预请求的requestId
                request.setRequestId(loadAdItem.getAdRequest().getRequestId());
                mAdMonitor = loadAdItem.getAdRequest().getAdMonitor(); // AdMonitor也复用
            }
            mAdMonitor.setRequestId(request.getRequestId());
            mAdMonitor.setStartReqTime(System.currentTimeMillis()); // 对于预请求，直接将开始请求时间设为点击时间
        }
        // Marks the request id as current in AdStore after any adoption of the preload id.
        AdStore.getInstance().setCurrentReqId(request.getRequestId());
        
        // Clears the previous request's response, landing page, error and ping flag; without
        // clearing hasMonitorPinged, handleMonitorPing would skip the monitor ping for this
        // request.
        mAdResponse = null;
        mAdPage = null;
        mErrorCode = null;
        hasMonitorPinged = false;

        isAdLoadingFinished = false;

        // 当前播放广告索引，从0开始
        mCurrentAdItemIndex = 0;
        // The index restarts at 0 so lookups fit the new, possibly shorter, item array.
        mFirstAdItem = null;

        // A new landing-page listener per request. For a pause ad, closing the landing page
        // outside landscape also closes the ad, since pause ads show only in landscape.
        mAdPageListener = new AdPageListener() {

            @Override
            public void onLandingViewWillPresent() {

            }

            @Override
            public void onLandingViewPresented() {
                if (mAdListener != null) {
                    mAdListener.onLandingViewPresented();
                }
            }

            @Override
            public void onLandingViewWillClose() {
                if (mAdType == TYPE_PAUSE) {
                    int orientation = getScreenOrientation();
                    if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        close();
                    }
                }
            }

            @Override
            public void onLandingViewClosed() {
                if (mAdListener != null) {
                    mAdListener.onLandingViewClosed();
                }
            }

            @Override
            public void onCloseButtonClicked() {

            }

        };
    }

    /**
     * Resets video-ad playback state before a load. mLastCountdown starts at Integer.MAX_VALUE so
     * the first computed countdown passes the strictly decreasing test in updateCountDownUI.
     */
    private void initLoadingAdParams() {
        detailShowed = false;

        mLastCountdown = Integer.MAX_VALUE;
        mAdTotalDuration = 0;
        mAdPlayedDuration = 0;
        mLastPlayPosition = 0;
        mStartLoadTime = 0;
        mCurrentVolume = 0;
        
        mSkipCause = null;

        mEmptyAdList = null;

        isAdLoadSuc = false;
        isPlayed = false;
        
        if (mCountDownRunnable == null) {
            mCountDownRunnable = new CountDownRunnable();
        }
        
        initConfigParams();
    }
    
    /**
     * Copies the config flags; handleAdResponse later overrides the two detail-button fields from
     * the app config.
     */
    private void initConfigParams() {
        cIsTestUser = mAdConfig.isTestUser();
        cIsFullScreen = mAdConfig.isFullScreen();
        cIsOpenSkip = mAdConfig.isOpenSkip();
        cIsOpenCache = mAdConfig.isOpenCache();

        cIsShowDetailButton = mAdConfig.isOpenClick();
        cDetailShowTime = mAdConfig.getClickShowTime();
    }

    /**
     * Entry point for a request. A pause request outside landscape returns with no callback; an ad
     * still open is ended first; then each failed check sets mErrorCode and calls fireFailedEvent,
     * and a request that passes starts loadNormalAd or loadPauseAd.
     */
    public void loadAd(AdRequest request) {
        SLog.d(TAG, "loadAd: " + request);
        
        if (request != null && request.getAdType() == TYPE_PAUSE) {
            int orientation = getScreenOrientation();
            if (orientation != Configuration.ORIENTATION_LANDSCAPE) { // 横屏才需要
                return;
            }
        }
        
        // 如果现有的广告已经被调了loadAd，则当前广告强制关闭
        if (mViewState == ViewState.OPENED) {
            // Loading over an ad that is still open ends that ad with OTHER_REASON. This runs
            // stopAd() and destroy() on the open ad's request and monitor before the new load
            // starts, and the listener is kept for the new load.
            AdListener listener = mAdListener;
            informAdSkipped(SkipCause.OTHER_REASON);
            mAdListener = listener;
        }
        
        initCommonParams(request);
        
        // The view takes no taps until addNormalAd installs a full-screen click listener, which
        // makes it clickable again.
        setClickable(false);

        // A null request or one without a vid fails with EC113 in the final else.
        if (request != null && !TextUtils.isEmpty(request.getVid())) {
            mAdType = request.getAdType();
            mAdMonitor.setAdType(mAdType);
            mAdMonitor.setTpid(request.getTpid());
            
            // mAdType and the monitor fields are set before this check, so the failure report
            // carries them.
            if (mIsMiniView) {
                mErrorCode = new ErrorCode(ErrorCode.EC121, ErrorCode.EC121_MSG);
                fireFailedEvent();
                return;
            }
            
            // 目前只加载前贴片
            if (mIsTVApp && mAdType != TYPE_LOADING) {
                mErrorCode = new ErrorCode(ErrorCode.EC102, ErrorCode.EC102_MSG);
                fireFailedEvent();
                return;
            }
            
            // VIP用户不拉广告
            if (AdSetting.CURRENT_APP == AdSetting.APP.WUTUOBANG 
                    && request.getPu() == 2) {
                mErrorCode = new ErrorCode(ErrorCode.EC200, ErrorCode.EC200_MSG);
                fireFailedEvent();
                return;
            }
            
            // A null result means the play mode allows ads; a non-null code fails the request for
            // every type.
            mErrorCode = AdService.getInstance().checkPlayModeForAd(request);
            // Test users and requests where AdStore.isOS() is true skip the app-config pre-check.
            if (mAdType == TYPE_LOADING || mAdType == TYPE_POSTROLL) {
                if (mErrorCode == null 
                        && !cIsTestUser 
                        && !AdStore.getInstance().isOS()) {
                    mErrorCode = AdService.getInstance().preCheckAppConfig();
                }
                if (mErrorCode == null) {
                    loadNormalAd(request);
                } else {
                    fireFailedEvent();
                }
            } else if (mAdType == TYPE_PAUSE) {
                if (mErrorCode == null) {
                    loadPauseAd(request);
                } else {
                    fireFailedEvent();
                }
            } else {
                // Any other type value fails with EC101; fireFailedEvent then destroys because the
                // type is neither pre-roll nor post-roll.
                mErrorCode = new ErrorCode(ErrorCode.EC101, ErrorCode.EC101_MSG);
                fireFailedEvent();
            }
        } else {
            mErrorCode = new ErrorCode(ErrorCode.EC113, ErrorCode.EC113_MSG);
            fireFailedEvent();
        }
    }

    /**
     * Reports mErrorCode and usually destroys. The condition reads error == null || code != EC101
     * || (type is neither TYPE_LOADING nor TYPE_POSTROLL), since && binds tighter than ||. So a
     * pre-roll or post-roll failing with EC101 stays alive for informVideoPlayed or
     * informVideoFinished to send empty pings and destroy it, while any other failure, e.g. EC602
     * on a pre-roll, destroys now.
     */
    private void fireFailedEvent() {
        ErrorCode error = mErrorCode;
        if (mAdListener != null && error != null) {
            mAdListener.onFailed(error);
            SLog.d(TAG, "Failed: " + error.getMsg());
        }
        
        // 前贴片或后贴片没有广告时不需要Destroy
        if (error == null || error.getCode() != ErrorCode.EC101 
                || mAdType != TYPE_LOADING && mAdType != TYPE_POSTROLL) {
            destroy();
        }
    }
    
    /**
     * Loads a pre- or post-roll. A preloaded response is handled at once, a preloaded error fails
     * at once, and otherwise an AdLoad is sent through AdService.
     */
    private void loadNormalAd(AdRequest request) {
        // remove() posts the removal of any previous overlay before playback state is reset.
        remove();
        initLoadingAdParams();

        if (AdStore.getInstance().hasPreLoadAd(request)) {
            LoadAdItem loadAdItem = AdStore.getInstance().getPreLoadAd(request);
            if (loadAdItem != null) {
                AdResponse adResponse = loadAdItem.getAdResponse();
                if (adResponse != null) {
                    // 在这里标识加载位服务端请求结束，否则在handleAdResponse中，
                    // 一些判断就会出错，如quality，checkAmount，sameAmount
                    isAdLoadingFinished = true; // 这个是AdView内的变量，与预请求中无关

                    try {
                        handleAdResponse(adResponse);
                    } catch (Exception e) {
                        if (request.getAdType() == TYPE_LOADING) {
                            AdPing.doExcptionPing(e, "loadPreRollAd preLoad");
                        } else {
                            AdPing.doExcptionPing(e, "loadPostRollAd preLoad");
                        }
                    }
                    return;
                } else if (loadAdItem.getErrorCode() != null) {
                    mErrorCode = loadAdItem.getErrorCode();
                    int errorCode = mErrorCode.getCode();
                    switch (errorCode) {
                    case ErrorCode.EC201:
                    case ErrorCode.EC202:
                    case ErrorCode.EC203:
                    case ErrorCode.EC205:
                        mAdMonitor.init();
                        break;
                    }
                    isAdLoadingFinished = true;
                    fireFailedEvent();
                    return;
                }
            }
        }

        // Both callbacks return on a cancelled load, so a result arriving after cancelLoading
        // (timeout or user return) does not bring the ad back.
        AdLoad adLoad = new AdLoad(request);
        adLoad.setRequestListener(new AdRequestListener() {

            @Override
            public void onResponse(AdResponse response) {
                if (adLoad.isCanceled()) {
                    return;
                }

                isAdLoadingFinished = true;

                try {
                    handleAdResponse(response);
                } catch (Exception e) {
                    AdPing.doExcptionPing(e, "onResponse");
                }
            }

            @Override
            public void onFailed(ErrorCode error) {
                if (adLoad.isCanceled()) {
                    return;
                }

                isAdLoadingFinished = true;
                mErrorCode = error;
                fireFailedEvent();
            }

        });

        AdService.getInstance().doRequest(adLoad);
    }

    /**
     * Cancels the pending AdService request; the AdLoad callbacks then see isCanceled() and do
     * nothing.
     */
    private void cancelLoading() {
        SLog.d(TAG, "cancelLoading");

        AdService.getInstance().cancelRequest();
    }

    /***** 点击处理区  *****/
    private String getAdClickUrl() {
        String adClickUrl = null;
        if (mAdResponse != null) {
            adClickUrl = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getClickUrl();
        }

        return adClickUrl;
    }

    /**
     * Returns the item's own click text, or DETAIL_TEXT when it has none or there is no response;
     * the result is also stored in mClickTextDesc.
     */
    private String getClickTextDesc() {
        String clickDesc = null;

        mClickTextDesc = DETAIL_TEXT;
        if (mAdResponse != null) {
            clickDesc = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getClickTextDesc();
        }

        if (!TextUtils.isEmpty(clickDesc)) {
            mClickTextDesc = clickDesc;
        }

        return mClickTextDesc;
    }

    /**
     * Whether the current item accepts clicks; false with no response.
     */
    private boolean isAdClicked() {
        if (mAdResponse != null) {
            return mAdResponse.getAdItemArray()[mCurrentAdItemIndex].isClicked();
        }

        return false;
    }

    /**
     * Launches the installed app. Any exception from the lookup or the launch falls back to a
     * download: the H5 page when the downloader needs a newer version, otherwise the APK link.
     */
    private void startApp(AdDownloader itemDetail) {
        try {
            SLog.v(TAG, "startApp");

            String pname = itemDetail.getPname();

            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(pname);
            mContext.startActivity(intent);
        } catch (Exception e) {
            SLog.v(TAG, e + "");

            if (itemDetail.isNeedNewDownloaderVersion()) {
                downloadAppViaH5(itemDetail);
            } else {
                downloadAppViaApk(itemDetail);
            }
        }
    }
    
    /**
     * Opens the APK jump URL with ACTION_VIEW; if no activity takes it or the URL is bad, it falls
     * back to the H5 page.
     */
    private void downloadAppViaApk(AdDownloader itemDetail) {
        try {
            SLog.v(TAG, "downloadAppViaApk");

            AdDownloader.DownloadWith downloadWith = AdDownloader.DownloadWith.APK;
            String urlApk = itemDetail.getJumpUrl(downloadWith);

            SLog.v(TAG, Uri.parse(urlApk) + "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlApk));
            mContext.startActivity(intent);
        } catch (Exception e) {
            SLog.v(TAG, e + "");

            downloadAppViaH5(itemDetail);
        }
    }
    
    /**
     * Last fallback: the H5 jump URL in openLandingPage with isDownload true, which skips URL
     * interception and the click report there. Errors are only logged.
     */
    private void downloadAppViaH5(AdDownloader itemDetail) {
        try {
            SLog.v(TAG, "downloadAppViaH5");

            String urlH5 = itemDetail.getJumpUrl(AdDownloader.DownloadWith.H5);

            SLog.v(TAG, Uri.parse(urlH5) + "");
            openLandingPage(urlH5, true);
        } catch (Exception e) {
            SLog.v(TAG, e + "");
        }
    }
    
    /**
     * Starts the download through the downloader with the item's bundle; a failure falls back to
     * the H5 page.
     */
    private void downloadAppViaSDK(AdDownloader itemDetail, String oid) {
        try {
            SLog.v(TAG, "downloadAppViaSDK");
            Bundle bundle = itemDetail.getBundle();

            AdDownloader.DownloadViaSDK(bundle, mContext);
        } catch (Exception e) {
            SLog.v(TAG, e + "");

            downloadAppViaH5(itemDetail);
        }
    }
    
    /**
     * Handles a tap on the detail button, the pause image or the full screen. For a clickable item
     * it builds the click URL with AdPing.getClickMap for the item's lcount, then either runs the
     * download flow, reporting the click here and choosing launch, SDK, APK or H5 by app and
     * downloader status, or passes the URL to openDetail, which reports and opens a page.
     */
    private void doClick() {
        if (isClickWait) {
            return;
        }
        // Set before any navigation and cleared when the chosen path has run, so a second tap
        // meanwhile is ignored.
        isClickWait = true;

        String clickUrl = null;
        String realClickUrl = getAdClickUrl();
        
        if (isAdClicked() && realClickUrl != null) {
            if (mAdListener != null) {
                mAdListener.onLandingViewWillPresent();
            }

            int lcount = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getLcount();
            realClickUrl = InternetService.createUrl(realClickUrl, AdPing.getClickMap(mAdResponse, lcount), true);

            clickUrl = realClickUrl;

            // The install receiver lets the button label switch between download and start once a
            // package changes.
            if (isDownloadAd()) {
                if (mInstallReceiver == null) {
                    mInstallReceiver = new InstallReceiver();
                }
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                    filter.addDataScheme("package");
                    mContext.registerReceiver(mInstallReceiver, filter);
                    SLog.v("registerInstallReceiver");
                } catch (Throwable e) {

                }

                AdItem aditem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
                
                // Download clicks are reported here because openLandingPage skips its report when
                // isDownload is true.
                AdPing.getInstance().doClickPing(clickUrl); // 和其他上报放在一起
                AdPing.getInstance().doClickPing(aditem.getReportClickItems(), true);

                DownloadItem item = aditem.getDownloadItem();
                mAdConfig.isUseDownloaderSDK();
                AdDownloader.setUseDownloaderSDK(false);

                AdDownloader itemDetail = new AdDownloader(item);
                itemDetail.init(mContext);
                itemDetail.setVia(mAdType, aditem.getClickUrl());

                AdDownloader.AppAndDownloaderStatus stat = itemDetail.checkAppAndDownloaderStatus(mContext);
                SLog.v(TAG, "doClick\n" + itemDetail.toString());

                // Each status has its own fallback chain: AppReady launches, else APK or H5;
                // AppNotReady tries the SDK then H5; a ready downloader tries APK then H5; neither
                // ready opens H5.
                if (stat.equals(AdDownloader.AppAndDownloaderStatus.AppReady)) {
                    startApp(itemDetail);
                } else if (stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReady)) {
                    downloadAppViaSDK(itemDetail, String.valueOf(aditem.getOid()));
                } else if (stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReadyDownloaderReady)) {
                    downloadAppViaApk(itemDetail);
                } else if (stat.equals(AdDownloader.AppAndDownloaderStatus.AppNotReadyDownloaderNotReady)) {
                    downloadAppViaH5(itemDetail);
                }

                isClickWait = false;
            } else {
                SLog.d(TAG, "doClick: " + clickUrl);
                openDetail(clickUrl); // clickUrl用于上报
            }
        } else {
            isClickWait = false;
        }
    }

    /**
     * Chooses the middle page or the landing page. When the control params give c_type 1 and the
     * item has a middle-page JSON URL, the click is reported here and the middle page opens;
     * otherwise openLandingPage reports and opens clickUrl.
     */
    private void openDetail(String clickUrl) {
        SLog.v("openDetail:" + clickUrl);
        if (mAdResponse == null) {
            isClickWait = false;
            return;
        }
        
        AdItem item = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
        String controlParams = item.getControlParams();
        
        if (controlParams != null) {
            String clickType = Utils.getValueFromLink(controlParams, "c_type");
            String jsonUrl = item.getMiddlePageJsonUrl();
            if ("1".equals(clickType) && jsonUrl != null) {
                AdPing.getInstance().doClickPing(clickUrl);
                openMiddlePage(jsonUrl);
                return;
            }
        }
        
        openLandingPage(clickUrl, false);
    }
    
    /**
     * Opens url in the system browser or in an in-app AdPage and records an AdQuality for the
     * current item; mAdResponse must be set. In the in-app path the shown time is the listener
     * position minus the durations of earlier items, e.g. position 20000 with a 15000 first item
     * gives 5000.
     */
    private void openLandingPage(String url, boolean isDownload) {
        SLog.v("openLandingPage: " + url);
        AdItem item = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
        int openWay = mAppAdConfig.getOpenLandingPageWay();
        // An item open type of "1" or a config value of BROWSER sends the URL to the system
        // browser. For non-download URLs, an intercepted URL is forced back into the in-app page.
        boolean isBrowser = "1".equals(item.getOpenUrlType()) || openWay == AppAdConfig.BROWSER;
        if (!isDownload) {
            isBrowser &= !Utils.isIntercepted(url); // URL拦截
            // Non-download clicks are reported here; download clicks were already reported in
            // doClick.
            AdPing.getInstance().doClickPing(item.getReportClickItems(), true);
        }
        if (isBrowser) {
            AdQuality adQuality = new AdQuality();
            if (mAdListener != null) {
                adQuality.setAdDidShownTime(mAdListener.reportPlayPosition());
            }
            mAdMediaItemStats[mCurrentAdItemIndex].addItem(adQuality);
            openSystemBrowser(url);
        } else {
            // The page is created once per request, since initCommonParams sets mAdPage to null,
            // and reused on later clicks.
            if (mAdPage == null) {
                mAdPage = new AdPage(mContext, mAdPageListener, item);
            }
            mAdPage.attachToCurrentActivity();
            AdQuality adQuality = new AdQuality();
            mAdPage.setQuality(adQuality);
            if (mAdListener != null) {
                adQuality.setAdDidShownTime(
                        mAdListener.reportPlayPosition() - getPrevAdDuration(mCurrentAdItemIndex));
            }
            mAdPage.loadWebView(url);
            mAdMediaItemStats[mCurrentAdItemIndex].addItem(adQuality);
        }
        isClickWait = false;
    }
    
    /**
     * Opens the native middle page from a JSON URL in the AdPage, reporting with false as the
     * second argument where openLandingPage passes true; the shown time is the offset into the
     * current item.
     */
    private void openMiddlePage(String url) {
        SLog.v("openMiddlePage:" + url);
        AdItem item = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
        AdPing.getInstance().doClickPing(item.getReportClickItems(), false);
        
        if (mAdPage == null) {
            mAdPage = new AdPage(mContext, mAdPageListener, item);
        }
        mAdPage.attachToCurrentActivity();
        AdQuality quality = new AdQuality();
        if (mAdListener != null) {
            quality.setAdDidShownTime(
                    mAdListener.reportPlayPosition() - getPrevAdDuration(mCurrentAdItemIndex));
        }
        mAdPage.setQuality(quality);
        mAdPage.loadNative(url);
        mAdMediaItemStats[mCurrentAdItemIndex].addItem(quality);
        isClickWait = false;
    }
    
    /**
     * A null url is ignored; with no activity for ACTION_VIEW a short toast is shown instead.
     */
    private void openSystemBrowser(String url) {
        if (url != null) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                mContext.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Utils.shortToast("您还没安装浏览器");
            }
        }
    }
       
    /***** UI控制区  *****/
    private void createUi() {

        if (mIsTVApp) {
            if (!AdSetting.CHID_TAIJIE.equals(AdSetting.CHID)) {
                createCountdownUIForTV();
            }

        } else {
            if (!mIsNewsApp) {
                createReturnUI();
            }
            createCountdownUI();
            createLeftBottomLayout();
            createRightBottomLayout();
        }
    }
    
    /**
     * Runs on mHandler for MESSAGE_SHOW_UI. Exceptions are reported, not thrown, so a layout
     * failure does not reach the host. In mini view the visibility set by setMiniView is kept.
     */
    private void showAd() {
        try {
            if (mAdType == TYPE_LOADING || mAdType == TYPE_POSTROLL) {
                addNormalAd();
            } else if(mAdType == TYPE_PAUSE) {
                addPauseAd();
            }
            
            if (!mIsMiniView) {
                setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            AdPing.doExcptionPing(e, "AdView showAd");
        }
    }

    /**
     * Shows the full countdown, starts the countdown thread and adds this view to the anchor,
     * filling it. Example: items of 15000 and 30000 ms give 45000, shown as 45.
     */
    private void addNormalAd() {
        // 倒计时
        int countdown = (int) Math.round(mAdTotalDuration / 1000.0);
        updateCountDownValue(countdown);
        updateCountDown();

        // 广告条
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        setFocusable(true);
        requestFocus();
        
        if (mAnchor != null) {
            mAnchor.addView(this, params);
        }
        
        // 配置文件控制视频播放的时候，也需要支持全屏点击
        if (cIsFullScreen && mAppAdConfig.isSupportFullscreenClick()) {
            setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if (mAdType == TYPE_LOADING ||
                            mAdType == TYPE_POSTROLL) {
                        doClick();
                    }
                }
            });
        }
        
        // 注册音量大小改变和耳机插拔事件。TV去掉音量Button
        if (!mIsTVApp) {
            if (mVolumeReceiver == null) {
                mVolumeReceiver = new VolumeReceiver();
            }
            try {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.media.VOLUME_CHANGED_ACTION");
                filter.addAction(Intent.ACTION_HEADSET_PLUG);
                // Each registration gets the sticky headset broadcast again, to be dropped again.
                isInitReceive = true;
                mContext.registerReceiver(mVolumeReceiver, filter);
            } catch (Throwable e) {

            }
        }
    }
    
    /**
     * Posts createUi to the handler thread; the view stays INVISIBLE until showAd runs.
     */
    private void initAdView() {
        mHandler.sendEmptyMessage(MESSAGE_INIT_ADVIEW);
    }

    /**
     * The state becomes OPENED at once, before the message is handled, so a loadAd right after
     * attachTo already ends this ad.
     */
    private void showUI() {
        mHandler.sendEmptyMessage(MESSAGE_SHOW_UI);
        mViewState = ViewState.OPENED;
    }

    private void show() {
        mHandler.sendEmptyMessage(MESSAGE_SHOW);
    }

    private void hide() {
        mHandler.sendEmptyMessage(MESSAGE_HIDE);
    }

    /**
     * Reports empty items from mEmptyAdList and adds oid 1 to the monitor for each. With pingAll
     * every item is reported and the list cleared. Otherwise only items whose lcount is below the
     * current item's are reported and removed; e.g. current lcount 3 and empty lcounts 1, 2 and 4
     * report 1 and 2 and keep 4 for later.
     */
    private void doEmptyPing(boolean pingAll) {
        if (mAdResponse == null) {
            return;
        }

        if (mEmptyAdList == null || mEmptyAdList.size() == 0) {
            return;
        }

        if (pingAll) {
            for (AdItem adItem : mEmptyAdList) {
                AdPing.getInstance().doEmptyPing(mAdResponse, adItem);
                mAdMonitor.addOid("1");
            }
            mEmptyAdList.clear();
        } else {
            if (mAdResponse.getAdItemArray().length > 0) {
                int currentLcount = mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getLcount();

                Iterator<AdItem> iterator = mEmptyAdList.iterator();
                while (iterator.hasNext()) {
                    AdItem adItem = iterator.next();
                    int lcount = adItem.getLcount();

                    if (lcount < currentLcount) {
                        AdPing.getInstance().doEmptyPing(mAdResponse, adItem);
                        mAdMonitor.addOid("1");
                        
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while the loop runs.
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Takes a response and prepares playback. The first raw item is kept, items without video are
     * filtered out, and for non-test users recently played items, items above the amount limit and
     * VIP users are filtered or rejected, each with its own error code. The surviving array is
     * written back into the response; then totals, stats, detail settings and volume are set, the
     * UI is posted and index 0 is announced before the listener gets the items.
     */
    private void handleAdResponse(AdResponse response) {
        if (response == null) {
            return;
        }
        this.mAdResponse = response;
        AdItem[] adItemArray = mAdResponse.getAdItemArray();
        SLog.d(TAG, "original adItemArray length: " + adItemArray.length);

        // store it first, in case of following checks
        if (adItemArray != null && adItemArray.length > 0) {
            mFirstAdItem = adItemArray[0];
        }

        adItemArray = getValidAd(adItemArray);
        SLog.d(TAG, "valid adItemArray length: " + adItemArray.length);

        // Set even when no item survives, so a later stopAd can turn an unplayed EC101 into EC301.
        isAdLoadSuc = true;
        isPlayed = false;
        
        SLog.v("ad load suc");

        if (adItemArray.length == 0) {
            mErrorCode = new ErrorCode(ErrorCode.EC101, ErrorCode.EC101_MSG);
            fireFailedEvent();
            return;
        }

        if (!cIsTestUser) { // 测试用户不控制
            // 同一个广告在一定间隔内不能重复播放
            adItemArray = removePlayedAd(adItemArray);
            SLog.d(TAG, "removePlayedAd adItemArray length: " + adItemArray.length);
            if (adItemArray.length == 0) {
                mErrorCode = new ErrorCode(ErrorCode.EC602, ErrorCode.EC602_MSG);
                fireFailedEvent();
                return;
            }
            
            // 限制广告数量
            adItemArray = checkAdAmount(adItemArray);
            SLog.d(TAG, "checkAdAmount adItemArray length: " + adItemArray.length);
            if (adItemArray.length == 0) {
                mErrorCode = new ErrorCode(ErrorCode.EC604, ErrorCode.EC604_MSG);
                fireFailedEvent();
                return;
            }
            
            // 好莱坞VIP用户有广告时不播放，华纳影片除外
            if (isHollyWoodVip()) {
                if (!isWarnerVideo() || !mAppAdConfig.shouldWarnerHaveAd()) {
                    if (adItemArray.length > 0) {
                        SLog.d(TAG, "User is vip with Ad.");
                        mErrorCode = new ErrorCode(ErrorCode.EC230, ErrorCode.EC230_MSG);
                        fireFailedEvent();
                        return;
                    }
                }
            }
        }
        
        // From here on mAdResponse holds only the kept items, and mCurrentAdItemIndex,
        // mAdMediaItemStats and getPrevAdDuration all index into that array.
        mAdResponse.setAdItemArray(adItemArray);
        
        int len = adItemArray.length;
        mAdMediaItemStats = new AdMediaItemStat[len];
        
        // update total time
        for (int i = 0; i < len; i++) {
            AdItem item = adItemArray[i];
            mAdTotalDuration += item.getDuration();
            mAdMediaItemStats[i] = new AdMediaItemStat(item.getVid(), item.getOid());
        }
        
        mAdMonitor.setAdQualityArray(mAdMediaItemStats);
        
        // 获取详情点击按钮展示时间点
        if (mAppAdConfig.getAdDetailShowTime() != AppAdConfig.NOT_SET) {
            cDetailShowTime = mAppAdConfig.getAdDetailShowTime();
        } else {
            cDetailShowTime = mAdConfig.getClickShowTime();
        }
        
        // The detail button needs both the app config and AdConfig to allow it.
        cIsShowDetailButton = mAppAdConfig.isShowAdDetailButton() 
                && mAdConfig.isOpenClick();

        // 记录广告开始时间
        mAdConfig.updateLastAdPlayTime();
        
        if (!mIsTVApp) {
            mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            mVideoVolume = getCurrentVolume();

            // The ad plays at 80% of the video volume, rounded: 10 gives 8 (8.5 truncated), 7
            // gives 6 (6.1 truncated). A result of 0 leaves mLastUnmuteVolume as it was.
            mCurrentVolume = (int) (mVideoVolume * 0.8f + 0.5f);
            if (mCurrentVolume > 0) {
                mLastUnmuteVolume = mCurrentVolume;
            }

            setAdVolume(mCurrentVolume);
        }

        // UI creation is posted first; informCurrentAdIndex(0) then sets the monitor index and
        // start time without any previous-item bookkeeping, since the index is 0.
        initAdView();
        
        informCurrentAdIndex(0);

        // 设置模拟FBT起始时间，防止预请求时间误差
        mAdMonitor.setStartFbt();

        // 构建给外面的信息
        
        int adLen = adItemArray.length;
        // The listener receives one AdVideoItem per kept item, in play order, with the response
        // type.
        AdVideoItem[] videoItemArray = new AdVideoItem[adLen];
        for (int i = 0; i < adLen; i++) {
            videoItemArray[i] = adItemArray[i].getAdVideoItem();
        }

        if (mAdListener != null) {
            mAdListener.onReceiveAd(videoItemArray, response.getType());
        }
    }
    
    /**
     * Whether the current item is a download ad; any exception, e.g. an index past the array,
     * gives false.
     */
    private boolean isDownloadAd() {
        try {
            if (mAdResponse == null || mAdResponse.getAdItemArray() == null) {
                return false;
            }
            return mAdResponse.getAdItemArray()[mCurrentAdItemIndex].isDownload();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Keeps items that have a video item. Items without one are dropped, and those among them with
     * oid 1 are saved in mEmptyAdList for empty pings; each call rebuilds that list.
     */
    private AdItem[] getValidAd(AdItem[] adItemArray) {
        ArrayList<AdItem> adList = new ArrayList<AdItem>();
        mEmptyAdList = new ArrayList<AdItem>();

        for (AdItem item : adItemArray) {
            if (item.getAdVideoItem() != null) {
                adList.add(item);
            } else {
                // empty ad
                if (item.getOid() == 1) {
                    mEmptyAdList.add(item);
                }
            }
        }

        return adList.toArray(new AdItem[adList.size()]);
    }

    /**
     * Drops items whose oid played within the configured interval, given in seconds.
     */
    private AdItem[] removePlayedAd(AdItem[] adItemArray) {
        int interval = mAppAdConfig.getMaxSameAdInterval();
        SLog.d(TAG, "MaxSameAdInterval: " + interval);
        if (interval == AppAdConfig.NOT_SET) { // 未配置，不处理
            return adItemArray;
        }
        
        List<AdItem> adList = new ArrayList<AdItem>();
        for (AdItem item : adItemArray) {
            if (!isPlayedAd(item.getOid(), interval)) {
                adList.add(item);
            }
        }

        return adList.toArray(new AdItem[adList.size()]);
    }
    
    private AdItem[] checkAdAmount(AdItem[] adItemArray) {
        int maxAdAmount = mAppAdConfig.getMaxAdAmount();
        SLog.d(TAG, "MaxAdAmount: " + maxAdAmount);
        if (maxAdAmount == AppAdConfig.NOT_SET) { // 未配置，不处理
            return adItemArray;
        }
        
        // Keeps the first maxAdAmount items. Three items with a limit of 2 keep items 0 and 1. A
        // limit of 0 yields an empty array and error 604. Negative limits other than NOT_SET leave
        // the list unchanged.
        if (adItemArray.length > maxAdAmount && maxAdAmount >= 0 ) {
            AdItem[] newAdItemArray = new AdItem[maxAdAmount];
            System.arraycopy(adItemArray, 0, newAdItemArray, 0, maxAdAmount);
            return newAdItemArray;
        }
        
        return adItemArray;
    }

    /**
     * True when the oid last played more than 0 and at most interval seconds ago. Example:
     * interval 600 and a last play 300 s ago give 300000 <= 600000, so the item counts as played;
     * a difference of 0 or less, as with a last play time ahead of the device clock, counts as not
     * played.
     */
    private boolean isPlayedAd(long oid, int interval) {
        long lastTime = mAppConfigController.getAdPlayedTime(oid);
        long currentTime = System.currentTimeMillis();

        // 兼容时间不准，还没请求就已经在播放广告了
        long betweenTime = (currentTime - lastTime);
        if (betweenTime > 0 
                && betweenTime <= interval * 1000) {
            return true;
        }

        return false;
    }

    /** 落地页接口*/
    private AdPageListener mAdPageListener;

    /** 对外暴露接口  */
    public void setMiniView(boolean isMiniView) {
    	if(isMiniView){
    		mIsMiniView = true;
    		hide();    		
    	} else {
    		mIsMiniView = false;
    		show();
    	}
    }
    
    /**
     * Stores the anchor and posts MESSAGE_SHOW_UI. The early return compares the stored anchor
     * with this view's current parent, not with vg.
     */
    public void attachTo(ViewGroup vg) {
        SLog.d(TAG, "attachTo");
        
        if (mAnchor != null && this.getParent() == mAnchor) {
            // mAnchor没有销毁，还可以继续用
            return;
        }
        
        mAnchor = vg;
        showUI();
    }

    /**
     * Last play position read by the countdown loop, in the listener's units.
     */
    public int getAdPlayedDuration() {
        return mAdPlayedDuration;
    }

    /**
     * Main video duration from the response, or 0 before a response.
     */
    public int getVideoDuration() {
        if (mAdResponse != null) {
            return mAdResponse.getVideoDuration();
        }

        return 0;
    }
    
    /**
     * True when the response's ad flag is numeric and above 0; isNumeric is checked first so
     * parseInt is not reached for other text.
     */
    public boolean isWarnerVideo() {
        if (mAdResponse != null) {
            String adFlag = mAdResponse.getAdFlag();
            if (Utils.isNumeric(adFlag)) {
                int flag = Integer.parseInt(adFlag);
                if (flag > 0) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * True only when the response's vip field is the string 1.
     */
    private boolean isVip() {
        if (mAdResponse != null) {
            String isVip = mAdResponse.getIsVip();
            if ("1".equals(isVip)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Decided by the request's pu value 2, not by the response.
     */
    private boolean isHollyWoodVip() {
        if (mAdRequest != null && mAdRequest.getPu() == 2) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Removes the view; a pause ad is also destroyed, while a video ad keeps its state until
     * stopAd or destroy runs. Repeat calls do nothing until the state changes again.
     */
    public void close() {
        SLog.d(TAG, "close");
        
        if (mViewState != ViewState.CLOSED) {
            SLog.d(TAG, "closed");
            remove();
            
            // 暂停广告不缓存
            if (mAdType == TYPE_PAUSE) {
                destroy();
            }
            
            mViewState = ViewState.CLOSED;
        }
    }

    public void informWXLaunched() {

    }
    
    /**
     * The state changes at once; the view itself is removed later on the handler.
     */
    private void remove() {
        mViewState = ViewState.REMOVED;
        mHandler.sendEmptyMessage(MESSAGE_REMOVE);
    }

    /**** UI Control Region *****/
    private FrameLayout returnLayout;
    /**
     * Created in createRightBottomLayout; TV apps do not create it, which is why both detail
     * messages return early for TV.
     */
    private Button detailButton;
    private FrameLayout fullScreenLayout;
    private ImageView fullScreenView;
    /**
     * Mute icon used by VolumeReceiver; MESSAGE_INIT_ADVIEW, which creates it, is posted before
     * MESSAGE_SHOW_UI, which registers the receiver.
     */
    private ImageView imgVolume;
    /**
     * Countdown text, replaced by each createUi and updated through updateCountDownValue on the
     * handler thread.
     */
    private TextView timeTextView;
    
    /**
     * Top-left return control: a 16x24 dp image centred in a 24x36 dp box, 12 dp from the left and
     * 4 dp from the top; the box takes the taps and calls onReturnClicked.
     */
    private void createReturnUI() {
        // 返回按钮
        returnLayout = new FrameLayout(mContext) {

            // First take any chance to handle touch event.
            // Or the TouchEvent(except ACTION_DOWN) will be delivered to
            // lower-level view which is Videoview in player.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return true;
            }
        };

        String returnFile = "images/ad_return.png";
        
        Button returnButton = createButton(returnFile);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (16 * Utils.sDensity),
                (int) (24 * Utils.sDensity));
        params.gravity = Gravity.CENTER;
        returnLayout.addView(returnButton, params);
        params = new FrameLayout.LayoutParams((int) (24 * Utils.sDensity), (int) (36 * Utils.sDensity));
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.topMargin = Math.round(4 * Utils.sDensity);
        params.leftMargin = Math.round(12 * Utils.sDensity);
        returnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mAdListener != null) {
                    mAdListener.onReturnClicked();
                }
            }
        });

        addView(returnLayout, params);
    }

    /**
     * TV countdown: 30 dp orange text on a translucent box at top right, with a marquee notice to
     * its left when isWarnerVideo, shouldWarnerHaveAd and isVip all hold. ID_RIGHT and ID_LEFT let
     * the RelativeLayout place the notice LEFT_OF and bottom-aligned with the countdown.
     */
    private void createCountdownUIForTV() {
        final int V_MARGIN = 4;
        final int H_MARGIN = 6;

        final int ID_RIGHT = 1;
        final int ID_LEFT = 0;
        
        int vMargin = (int) (V_MARGIN * Utils.sDensity);
        int hMargin = (int) (H_MARGIN * Utils.sDensity);
        
        FrameLayout fl = new FrameLayout(mContext);
        fl.setPadding(hMargin, vMargin, hMargin, vMargin);
        fl.setId(ID_RIGHT);
        fl.setBackgroundColor(0x88000000);
        
        timeTextView = new TextView(mContext);
        timeTextView.setTextColor(0xfffe7000);
        timeTextView.setText("  "); // 初始化
        timeTextView.setGravity(Gravity.CENTER);
        final float textSize = 30;
        timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        fl.addView(timeTextView);
        
        LinearLayout llToast = null;
        TextView toastTextView = null;
        // 只有VIP才打印下面的
        if (isWarnerVideo() 
                && mAppAdConfig.shouldWarnerHaveAd() 
                && isVip()) {

            llToast = new LinearLayout(mContext);
            llToast.setPadding(hMargin, vMargin, hMargin, vMargin);
            llToast.setId(ID_LEFT);
            llToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            llToast.setOrientation(LinearLayout.HORIZONTAL);
            llToast.setBackgroundColor(0x88000000);

            toastTextView = new TextView(mContext) {
                // 始终返回true，使跑马灯一直滚动
                public boolean isFocused() {
                    return true;
                }
            };

            toastTextView.setTextColor(Color.WHITE);
            toastTextView.setText(COUNTDOWN_TOAST);
            toastTextView.setSingleLine();
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            toastTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize); 
            llToast.addView(toastTextView);
        }
        // 用相对布局，如果用帧布局，那么这个中间字恒定在中间的偏左的位置，因为后面的字体比前面的字体长
        RelativeLayout rlTopRight = new RelativeLayout(mContext);

        FrameLayout.LayoutParams params;
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlTopRight.addView(fl, params1);
        
        if (llToast != null) {
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.LEFT_OF, ID_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_BOTTOM, ID_RIGHT);
            params2.rightMargin = Math.round(5f * Utils.sDensity);
            rlTopRight.addView(llToast, params2);
        }
        
        // Returning true consumes touches on the countdown group so they do not fall through to
        // the views below.
        rlTopRight.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 帧布局
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        
        // Margins in dp: 30 from the top and 60 on each side.
        int topMargin = 30;
        int rightMargin = 60;
        params.topMargin = Math.round(topMargin * Utils.sDensity);
        params.rightMargin = Math.round(rightMargin * Utils.sDensity);
        params.leftMargin = Math.round(rightMargin * Utils.sDensity);
        
        addView(rlTopRight, params);
    }
    
    /**
     * Phone countdown: a rounded translucent strip with the countdown, a divider and a skip link,
     * plus the notice strip to its left in the same VIP case as the TV layout.
     */
    private void createCountdownUI() {
        final int H_MARGIN = 8;
        final int V_MARGIN = 0;
        final int ROUND = 5;
        final int T_MARGIN = 4; // countdown的top与bottom高度
        
        final int ID_RIGHT = 1;
        final int ID_LEFT = 0;
        // 倒计时与专区布局
        LinearLayout ll = new LinearLayout(mContext);
        ll.setId(ID_RIGHT);
        int hMargin = (int) (H_MARGIN * Utils.sDensity);
        int vMargin = (int) (V_MARGIN * Utils.sDensity);
        ll.setPadding(hMargin, vMargin, hMargin, vMargin);
        ll.setGravity(Gravity.RIGHT);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        int rv = ROUND;
        // RoundRectShape takes eight radii, an x and y pair per corner, here 5 px each.
        float[] roundedCorner = new float[] { rv, rv, rv, rv, rv, rv, rv, rv };
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        ll.setBackgroundDrawable(sd);

        // 倒计时
        int margin = (int) (T_MARGIN * Utils.sDensity);
        timeTextView = new TextView(mContext);
        timeTextView.setTextColor(0xfffbcf3f);
        timeTextView.setText("  "); // 初始化
        timeTextView.setGravity(Gravity.CENTER);
        timeTextView.setPadding(0, margin, 0, margin);
        ll.addView(timeTextView);
        
        LinearLayout llToast = null;
        TextView toastTextView = null;
        // 只有VIP才打印下面的
        if (isWarnerVideo() 
                && mAppAdConfig.shouldWarnerHaveAd() 
                && isVip()) {

            llToast = new LinearLayout(mContext);
            llToast.setId(ID_LEFT);
            llToast.setPadding(hMargin, vMargin, hMargin, vMargin);
            llToast.setGravity(Gravity.RIGHT);
            llToast.setOrientation(LinearLayout.HORIZONTAL);

            rs = new RoundRectShape(roundedCorner, null, null);
            sd = new ShapeDrawable(rs);
            sd.getPaint().setColor(0x88000000);
            sd.getPaint().setStyle(Paint.Style.FILL);
            llToast.setBackgroundDrawable(sd);

            toastTextView = new TextView(mContext) {
                // 始终返回true，使跑马灯一直滚动
                public boolean isFocused() {
                    return true;
                }
            };

            toastTextView.setTextColor(Color.WHITE);
            toastTextView.setText(COUNTDOWN_TOAST);
            toastTextView.setSingleLine();
            toastTextView.setGravity(Gravity.CENTER);
            toastTextView.setPadding(0, margin, 0, margin);
            toastTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            llToast.addView(toastTextView);
        }
        
        // News apps get no skip link.
        if (!mIsNewsApp) {
            // 分割线
            TextView skipTextView1 = new TextView(mContext);
            skipTextView1.setTextColor(0xff484848);
            skipTextView1.setText(COUNTDOWN_MIDDLE); // 初始化
            skipTextView1.setGravity(Gravity.CENTER);
            skipTextView1.setPadding(margin, margin, 0, margin);
            
            // 跳过广告
            TextView skipTextView2 = new TextView(mContext);
            skipTextView2.setTextColor(0xffffffff);
            skipTextView2.setText(COUNTDOWN_SKIP); // 初始化
            skipTextView2.setGravity(Gravity.CENTER);
            skipTextView2.setPadding(margin, margin, 0, margin);
            skipTextView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skipAd();
                }
            });
            
            // The threshold comes from the app config, else AdConfig.getDuration(); the skip link
            // appears only for videos shorter than it, and never in the case that shows the
            // notice, since that case has both isWarnerVideo and shouldWarnerHaveAd true.
            int skipAdThreshold = mAppAdConfig.getSkipAdThreshold();
            if (skipAdThreshold == AppAdConfig.NOT_SET) {
                skipAdThreshold = mAdConfig.getDuration();
            }
            // 视频时长小于阈值时才显示跳过广告
            if (mAdResponse != null) {
                if (mAdResponse.getVideoDuration() < skipAdThreshold) {
                    SLog.d(TAG, "video duration: " + mAdResponse.getVideoDuration() + ", "
                            + "skip threshold: " + skipAdThreshold);
                    if (!isWarnerVideo() || !mAppAdConfig.shouldWarnerHaveAd()) {
                        ll.addView(skipTextView1); // 中间分割线
                        ll.addView(skipTextView2);
                    }
                }
            }
        }
        
        // 用相对布局，如果用帧布局，那么这个中间字恒定在中间的偏左的位置，因为后面的字体比前面的字体长
        RelativeLayout rlTopRight = new RelativeLayout(mContext);

        FrameLayout.LayoutParams params;
        
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int layoutMargin = 4;
        params1.topMargin = Math.round(layoutMargin * Utils.sDensity);
        params1.rightMargin = Math.round(layoutMargin * Utils.sDensity);
        rlTopRight.addView(ll, params1);
        
        if (llToast != null) {
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.LEFT_OF, ID_RIGHT);
            params2.addRule(RelativeLayout.ALIGN_BOTTOM, ID_RIGHT);
            params2.topMargin = Math.round(layoutMargin * Utils.sDensity);
            params2.rightMargin = Math.round(layoutMargin * Utils.sDensity);
            rlTopRight.addView(llToast, params2);
        }
        
        rlTopRight.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // 帧布局
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = Math.round(layoutMargin * Utils.sDensity);
        params.rightMargin = Math.round(layoutMargin * Utils.sDensity);
        
        // 保证文字不超出屏幕左侧
        params.leftMargin = Math.round(36 * Utils.sDensity);
        addView(rlTopRight, params);
    }
    
    /**
     * Bottom-left mute toggle: the selected state shows the mute image and the default state the
     * sound image. It starts selected when the audio manager exists and the ad volume is 0.
     */
    private void createLeftBottomLayout() {
        String mute = "images/ad_sound_mute.png";
        String voice = "images/ad_sound.png";
        
        imgVolume = new ImageView(mContext);

        // mute
        Drawable muteDrawable = Utils.drawableFromAssets(mute, Utils.sDensity / 2);
        Drawable voiceDrawable = Utils.drawableFromAssets(voice, Utils.sDensity / 2);
        
        StateListDrawable drawable = new StateListDrawable();
        int[] selected = { android.R.attr.state_selected };

        drawable.addState(selected, muteDrawable);
        drawable.addState(new int[] {}, voiceDrawable);
        
        imgVolume.setImageDrawable(drawable);
        imgVolume.setSelected(mAudioManager != null && mCurrentVolume <= 0);

        FrameLayout fl = new FrameLayout(mContext);
        
        float rv = 3;
        float[] roundedCorner = new float[] { rv, rv, rv, rv, rv, rv, rv, rv };
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        fl.setBackgroundDrawable(sd);
        
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        fl.addView(imgVolume, lp);
        fl.setPadding(4, 4, 4, 4);

        // The image takes no clicks so taps reach the frame's listener.
        imgVolume.setClickable(false);
        int width = (int) (35 * Utils.sDensity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
        params.bottomMargin = Math.round(4 * Utils.sDensity);
        params.leftMargin = Math.round(10 * Utils.sDensity);
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        
        addView(fl, params);
        
        fl.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                SLog.v("onClick : " + mCurrentVolume);
                imgVolume.setSelected(!imgVolume.isSelected());
                // Mutes when the ad volume is above 0, else restores mLastUnmuteVolume.
                // mCurrentVolume is not changed here; it is left for VolumeReceiver to update.
                if (mCurrentVolume > 0) {
                    setAdVolume(0);
                } else {
                    setAdVolume(mLastUnmuteVolume);
                }
            }
        });
    }
    
    /**
     * Bottom-right bar: the detail button, hidden until MESSAGE_SHOW_DETAIL, and the full-screen
     * button. Download ads label the button start or download by app status; other ads use the
     * item's click text.
     */
    private void createRightBottomLayout() {
        String detailFile = "images/ad_detail.png";
        
        detailButton = createButton(detailFile);
        detailButton.setTextColor(0xfffbcf3f);
        detailButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        
        if (isDownloadAd()) {
            AdItem aditem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
            DownloadItem item = aditem.getDownloadItem();
            mAdConfig.isUseDownloaderSDK();
            AdDownloader.setUseDownloaderSDK(false);

            AdDownloader itemDetail = new AdDownloader(item);
            itemDetail.init(mContext);
            itemDetail.setVia(mAdType, aditem.getClickUrl());

            AdDownloader.AppAndDownloaderStatus itemStatus = itemDetail.checkAppAndDownloaderStatus(mContext);
            SLog.v(TAG, "createRightBottomLayout\n" + itemDetail.toString());

            if (itemStatus.equals(AdDownloader.AppAndDownloaderStatus.AppReady)) {
                detailButton.setText(START_APP_TEXT);
            } else {
                detailButton.setText(DOWNLOAD_APP_TEXT);
            }
        } else {
            detailButton.setText(getClickTextDesc());
        }
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });
        detailButton.setVisibility(View.INVISIBLE);

        // 全屏布局
        fullScreenLayout = new FrameLayout(mContext);
        // In portrait the button asks for full screen; in other orientations only the news app
        // reacts, treating it as return.
        fullScreenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int orientation = getScreenOrientation();
                if (mAdListener != null) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mAdListener.onFullScreenClicked();
                    } else if (mIsNewsApp) {
                        mAdListener.onReturnClicked();
                    }
                }
            }
        });
        
        // 非竖屏且非news时不显示全屏按钮
        int orientation = getScreenOrientation();
        // Shown in portrait, and in any orientation for the news app; refreshLayout keeps this in
        // step after rotation.
        if (orientation != Configuration.ORIENTATION_PORTRAIT 
                && !mIsNewsApp) {
            fullScreenLayout.setVisibility(View.GONE);
        }

        float rv = 3;
        float[] roundedCorner = new float[] { rv, rv, rv, rv, rv, rv, rv, rv };
        RoundRectShape rs = new RoundRectShape(roundedCorner, null, null);
        ShapeDrawable sd = new ShapeDrawable(rs);
        sd.getPaint().setColor(0x88000000);
        sd.getPaint().setStyle(Paint.Style.FILL);
        fullScreenLayout.setBackgroundDrawable(sd);
        
        fullScreenView = new ImageView(mContext);
        fullScreenView.setImageDrawable(getFullScreenDrawable());

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.CENTER;
        fullScreenLayout.addView(fullScreenView, flp);

        LinearLayout ll = new LinearLayout(mContext);
        ll.setGravity(Gravity.RIGHT);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        ll.addView(detailButton, lp);
        
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (5 * Utils.sDensity);
        ll.addView(fullScreenLayout, lp);

        FrameLayout fl = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                (int) (35 * Utils.sDensity));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int layoutMargin = 4;
        params.bottomMargin = Math.round(layoutMargin * Utils.sDensity);
        params.rightMargin = Math.round(layoutMargin * Utils.sDensity);
        
        fl.addView(ll);
        fl.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        addView(fl, params);
    }
    
    /**
     * News apps show an expand image in portrait and a contract image otherwise; other apps use
     * one full-screen image.
     */
    private Drawable getFullScreenDrawable() {
        int orientation = getScreenOrientation();
        String fullScreenFile = "images/ad_fullscreen.png";
        
        if (mIsNewsApp) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fullScreenFile = "images/ad_expand_news.png";
            } else {
                fullScreenFile = "images/ad_contract_news.png";
            }
        }
        
        return Utils.drawableFromAssets(fullScreenFile, Utils.sDensity / 2);
    }
    
    /**
     * Buttons take their image as background, loaded from assets at half the screen density scale.
     */
    private Button createButton(String filename) {
        Button btn = new Button(mContext);

        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setBackgroundDrawable(Utils.drawableFromAssets(filename, Utils.sDensity / 2));

        return btn;
    }

    /**
     * Only tells the listener; the ad ends when the host then calls informAdSkipped.
     */
    private void skipAd() {
        if (mAdListener != null) {
            mAdListener.onSkipAdClicked();
        }
    }

    /***** Handler Region  *****/
    private static final String COUNTDOWN_MIDDLE = "|";
    private static final String COUNTDOWN_SKIP = "跳过广告";
    private static final String COUNTDOWN_TOAST = "应版权方要求，好莱坞会员无法跳过该片广告";

    private static final String DETAIL_TEXT = "详情点击";
    private static final String DOWNLOAD_APP_TEXT = "下载APP";
    private static final String START_APP_TEXT = "启动APP";
    
    /**
     * Message codes for mHandler; UI work from the countdown thread, the receivers and the public
     * methods arrives as one of these.
     */
    private static final int MESSAGE_COUNTDOWN = 1000;
    private static final int MESSAGE_SHOW_DETAIL = 1001;
    private static final int MESSAGE_SHOW_UI = 1002;
    private static final int MESSAGE_SHOW = 1003;
    private static final int MESSAGE_HIDE = 1004;
    private static final int MESSAGE_REMOVE = 1005;
    private static final int MESSAGE_INIT_ADVIEW = 1006;
    private static final int MESSAGE_SHOW_PAUSE_AD = 1007;
    private static final int MESSAGE_HIDE_DETAIL = 1008;

    private static final int MESSAGE_SCREEN_LANDSCAPE = 1010;
    private static final int MESSAGE_SCREEN_PORTRAIT = 1011;

    /**
     * Bundle key carrying the countdown seconds in MESSAGE_COUNTDOWN.
     */
    private static final String COUNTDOWN_TIME = "countdown_time";

    /**
     * Built with no looper argument, so it runs on the thread that created this view; the
     * countdown thread and the receivers change views only by posting here.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }

            Bundle data = msg.getData();
            switch (msg.what) {
            case MESSAGE_INIT_ADVIEW:
                createUi();
                setVisibility(View.INVISIBLE);
                break;
            case MESSAGE_SHOW_UI:
                showAd();

                break;
            case MESSAGE_SHOW:
                setVisibility(View.VISIBLE);
                break;
            case MESSAGE_HIDE:
                setVisibility(View.GONE);
                break;
            case MESSAGE_COUNTDOWN:
                int countdown = data.getInt(COUNTDOWN_TIME);
                updateCountDownValue(countdown);
                break;
            // Also posted by InstallReceiver, so the label is worked out again from the app status
            // each time; the button fades from 0 to 0.9 alpha over 800 ms.
            case MESSAGE_SHOW_DETAIL:
                if (mIsTVApp) {
                    break;
                }
                detailShowed = true;
                Animation animFadein = new AlphaAnimation(0.0f, 0.9f);
                animFadein.setDuration(800);

                if (isDownloadAd()) {
                    AdItem aditem = mAdResponse.getAdItemArray()[mCurrentAdItemIndex];
                    DownloadItem item = aditem.getDownloadItem();
                    mAdConfig.isUseDownloaderSDK();
                    AdDownloader.setUseDownloaderSDK(false);

                    AdDownloader itemDetail = new AdDownloader(item);
                    itemDetail.init(mContext);
                    itemDetail.setVia(mAdType, aditem.getClickUrl());

                    AdDownloader.AppAndDownloaderStatus itemStatus = itemDetail.checkAppAndDownloaderStatus(mContext);
                    SLog.v(TAG, "MESSAGE_SHOW_DETAIL\n" + itemDetail.toString());

                    if (itemStatus.equals(AdDownloader.AppAndDownloaderStatus.AppReady)) {
                        detailButton.setText(START_APP_TEXT);
                    } else {
                        detailButton.setText(DOWNLOAD_APP_TEXT);
                    }
                } else {
                    detailButton.setText(getClickTextDesc());
                }

                detailButton.startAnimation(animFadein);
                detailButton.setVisibility(View.VISIBLE); // 需要在动画后
                break;
            // Hidden when the next item starts; clearing detailShowed lets that item show it
            // again.
            case MESSAGE_HIDE_DETAIL:
                if (mIsTVApp) {
                    break;
                }
                detailShowed = false;
                detailButton.setVisibility(View.GONE);
                
                break;
            case MESSAGE_REMOVE:
                removeAdView();
                break;
            case MESSAGE_SCREEN_LANDSCAPE:
                refreshLayout(Configuration.ORIENTATION_LANDSCAPE);
                break;
            case MESSAGE_SCREEN_PORTRAIT:
                refreshLayout(Configuration.ORIENTATION_PORTRAIT);
                break;
            }
        }
    };

    /**
     * Pause ads close when the screen leaves landscape, unless a landing page is open. For video
     * ads the full-screen button follows the orientation, then this view's height is matched to
     * its parent, e.g. parent 600 and self 540 set the height to 600.
     */
    private void refreshLayout(int orientation) {
        if (mAdType == TYPE_PAUSE) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE
                    || hasLandingView()) {
                return;
            }
            close();
            return;
        }

        if (fullScreenLayout != null) {
            if (mIsNewsApp && fullScreenView != null) {
                fullScreenView.setImageDrawable(getFullScreenDrawable());
            }
            
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                fullScreenLayout.setVisibility(VISIBLE);
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE && !mIsNewsApp) {
                fullScreenLayout.setVisibility(GONE);
            }
        }

        if (getParent() == null) {
            return;
        }

        // 高度与父布局保持一致
        int parentHeight = ((ViewGroup) getParent()).getHeight();
        int selfHeight = getHeight();
        SLog.d(TAG, "parent height: " + parentHeight + ", self height: " + selfHeight);
        if (parentHeight != selfHeight) {
            LayoutParams params = (LayoutParams) getLayoutParams();
            if (params != null) {
                params.height = parentHeight;
                this.requestLayout();
            } 
        }
    }

    /**
     * Also removes all children, so the next video ad rebuilds them through createUi.
     */
    private void removeAdView() {
        if (getParent() != null) {
            removeAllViews();
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /**
     * Poll loop, one tick per 200 ms until stop(). Each tick with a prepared ad reads the
     * position; a new positive position sends the partial empty ping for item 0, moves on when the
     * position passes the current item's end, updates countdown and detail button, and pings with
     * the offset into the current item. Example: items 15000 and 30000, position 16000 passes
     * 15000, so the index becomes 1 and the offset 1000. Any exception ends the loop and is
     * reported.
     */
    class CountDownRunnable implements Runnable {
        private static final int period = 200;

        private boolean keepRunning;

        @Override
        public void run() {
            this.keepRunning = true;

            try {
                while (keepRunning) {
                    if (isAdPrepared && mAdListener != null && mAdResponse != null) {
                        // get position of video
                        int position = mAdListener.reportPlayPosition();
                        mAdPlayedDuration = position;

                        if (isValidPosition(position)) {
                            if (!isPlayed && mCurrentAdItemIndex == 0) {
                                // 防止Close ping执行后，这里继续去执行空广告ping
                                doEmptyPing(false);
                            }
                            isPlayed = true;

                            int duration = getPrevAdDuration(mCurrentAdItemIndex + 1); // 用户拖动
                            int nextIndex = mCurrentAdItemIndex + 1;

                            // At most one item step per tick.
                            if (position > duration && nextIndex < mAdResponse.getAdItemArray().length) {
                                informCurrentAdIndex(nextIndex);
                            }

                            int singleAdPosition = position - getPrevAdDuration(mCurrentAdItemIndex);

                            // update count down value
                            updateCountDownUI(position);

                            AdPing.getInstance().handlePing(mAdResponse, mCurrentAdItemIndex,
                                    singleAdPosition, false, false);
                            
                            // A negative offset, possible when the position trails the current
                            // index, is not stored.
                            if (singleAdPosition >= 0) {
                                mAdMediaItemStats[mCurrentAdItemIndex].setVideopt(singleAdPosition);
                            }
                        }
                    }
                    Thread.sleep(period);
                }
            } catch (Exception e) {
                AdPing.doExcptionPing(e, "CountDownRunnable");
                e.printStackTrace();
            }
        }

        /**
         * Ends the loop after the current sleep; the thread then exits.
         */
        public void stop() {
            this.keepRunning = false;
        }

        public boolean isRunning() {
            return this.keepRunning;
        }
    }

    /**
     * Sum of the durations of the items before index, stopping at the array end. Items 15000,
     * 30000 and 10000 give 45000 for index 2 and 55000 for index 5; 0 without a response.
     */
    private int getPrevAdDuration(int index) {
        int duration = 0;

        if (mAdResponse != null) {
            AdItem[] arr = mAdResponse.getAdItemArray();

            for (int i = 0; i < index && i < arr.length; i++) {
                duration += arr[i].getDuration();
            }
        }

        return duration;
    }

    /**
     * Accepts a position above 0 that differs from the last accepted one, and remembers it.
     */
    private boolean isValidPosition(int position) {
        if (position > 0 && position != mLastPlayPosition) {
            mLastPlayPosition = position;
            return true;
        }

        return false;
    }

    /**
     * Starts a thread for the shared runnable when none exists, the last one died, or the runnable
     * is stopped.
     */
    private void updateCountDown() {
        if (mCountDownThread == null || !mCountDownThread.isAlive()
                || !mCountDownRunnable.isRunning()) {
            mCountDownThread = new Thread(mCountDownRunnable);
            mCountDownThread.start();
        }
    }

    /**
     * At least two digits: 5 shows 05, 120 shows 120.
     */
    private void updateCountDownValue(int countdown) {
        if (timeTextView != null) {
        	timeTextView.setText(String.format("%02d", countdown));
        }
    }

    /**
     * Runs on the countdown thread. Shows the detail button once the offset into the current item,
     * rounded to seconds, reaches cDetailShowTime: start 15000 and position 19600 give 4600,
     * rounded to 5, meeting a show time of 5. The countdown is the rounded remaining total, 45000
     * minus 19600 giving 25; only positive values below the last one are posted, so it never rises
     * after a seek back and 0 is not shown.
     */
    private void updateCountDownUI(int position) {
        int singleAdPosition = position - getPrevAdDuration(mCurrentAdItemIndex);
        int playedTime = (int) Math.round(singleAdPosition / 1000.0);
        if (cIsShowDetailButton && !detailShowed && playedTime >= cDetailShowTime) {
            String clickUrl = getAdClickUrl();

            if (isAdClicked() && clickUrl != null) {
                mHandler.sendEmptyMessage(MESSAGE_SHOW_DETAIL);
            }
        }

        int countdown = (int) Math.round((mAdTotalDuration - position) / 1000.0);
        if (countdown > 0 && countdown < mLastCountdown) {
            mLastCountdown = countdown;
            setCountDownValue(countdown);
        }
    }

    /**
     * Hands the value to the handler in a Bundle, since this runs off the view's thread.
     */
    private void setCountDownValue(int countdown) {
        Message msg = mHandler.obtainMessage(MESSAGE_COUNTDOWN);
        Bundle data = new Bundle();
        data.putInt(COUNTDOWN_TIME, countdown);
        msg.setData(data);
        mHandler.sendMessage(msg);
    }

    /**
     * 当前整体广告结束时候，调用该函数，收尾工作
     */
    private void stopAd() {
        SLog.d(TAG, "stopAd");

        // Order: take the view down, restore the volume, stop polling, record videott for the
        // current item, turn a loaded but unplayed result into EC301, then destroy, which sends
        // the monitor ping with that error.
        remove();
        
        if (!mIsTVApp) {
            resumeAdVolume();   
        }
        
        if (mCountDownRunnable != null) {
            mCountDownRunnable.stop();
        }

        if (mAdMediaItemStats != null && mCurrentAdItemIndex < mAdMediaItemStats.length && mStartLoadTime > 0) {
            mAdMediaItemStats[mCurrentAdItemIndex].setVideott(System.currentTimeMillis() - mStartLoadTime);
        }
        if (isAdLoadSuc && !isPlayed && (mErrorCode == null || mErrorCode.getCode() == ErrorCode.EC101)) {
        	SLog.d("EC301");
            mErrorCode = new ErrorCode(ErrorCode.EC301, ErrorCode.EC301_MSG);
        }

        isAdLoadSuc = false;
        isPlayed = false;

        destroy();
    }

    /**
     * Sends the end-of-item ping (last argument true) for index, with the listener position minus
     * the durations before it.
     */
    private void checkLastFramePing(int index) {
        if (mAdListener != null) {
            SLog.d(TAG, "checkLastFramePing index " + index);
            int singleAdPosition = mAdListener.reportPlayPosition() - getPrevAdDuration(index);

            AdPing.getInstance().handlePing(mAdResponse, index,
                    singleAdPosition, false, true);
        }
    }

    /**
     * Moves to index when it lies in the array. For index above 0 it closes the previous item:
     * partial empty pings, its end ping, its played time in the app config, hiding the detail
     * button, and its stats with full duration. Then the start time is reset for the new item.
     */
    private void informCurrentAdIndex(int index) {
        SLog.d(TAG, "informCurrentAdIndex: " + index);
        if (mAdResponse != null) {
            int len = mAdResponse.getAdItemArray().length;
            if (index >= 0 && index < len) {
                int last = index - 1;
                // 这个在监控上报时需要
                mCurrentAdItemIndex = index;
                mAdMonitor.setCurrentAdIndex(mCurrentAdItemIndex);

                // 第一次用不到
                if (index > 0) {
                    doEmptyPing(false);
                    // add check cause not checked some ping point, like over80
                    checkLastFramePing(last);

                    mAppConfigController.setAdPlayedTime(mAdResponse.getAdItemArray()[last].getOid());

                    mHandler.sendEmptyMessage(MESSAGE_HIDE_DETAIL);
                    
                    mAdMediaItemStats[last].setVideott(System.currentTimeMillis() - mStartLoadTime);
                    mAdMediaItemStats[last].setVideopt(mAdResponse.getAdItemArray()[last].getDuration());
                }
                
                mStartLoadTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Called by the host when the ad video is ready; the countdown loop starts reading positions
     * and the monitor records the first-buffer time.
     */
    public void informAdPrepared() {
        SLog.d(TAG, "informAdPrepared");

        isAdPrepared = true;
        mStartLoadTime = System.currentTimeMillis();
        mAdMonitor.setFbt();
    }

    /**
     * Records the cause, maps it to an error as SkipCause describes, marks the monitor as skipped
     * and ends the run through stopAd.
     */
    public void informAdSkipped(SkipCause cause) {
        SLog.d(TAG, "informAdSkipped: " + cause.toString());

        mSkipCause = cause;
        if (mSkipCause == SkipCause.PLAY_FAILED) {
            mErrorCode = new ErrorCode(ErrorCode.EC204, ErrorCode.EC204_MSG);
        } else if (mSkipCause == SkipCause.PLAY_STUCK) {
            mErrorCode = new ErrorCode(ErrorCode.EC207, ErrorCode.EC207_MSG);
        } else if (mSkipCause == SkipCause.REQUEST_TIMEOUT) {
            cancelLoading();
            mErrorCode = new ErrorCode(ErrorCode.EC300, ErrorCode.EC300_MSG);
        } else if (mSkipCause == SkipCause.USER_RETURN) {
            if (!isAdLoadingFinished) {
                cancelLoading();
                mErrorCode = new ErrorCode(ErrorCode.EC208, ErrorCode.EC208_MSG);
            }
        }
        mAdMonitor.setIsskip(true);
        stopAd();
    }
    
    /**
     * Sends nothing without an error or a request.
     */
    private void doStepPing() {
        if (mErrorCode == null || mAdRequest == null) {
            return;
        }
        
        int errorCode = mErrorCode.getCode();
        // Each group of error codes is reported through a different step ping. The 100 ping is
        // sent only when the request was not already served by a preload (isLviewRequested()).
        switch (errorCode) {
        case ErrorCode.EC111:
        case ErrorCode.EC112:
        case ErrorCode.EC115:
        case ErrorCode.EC116:
        case ErrorCode.EC119:
        case ErrorCode.EC121:
        case ErrorCode.EC206:
        case ErrorCode.EC601:
        case ErrorCode.EC603:
            if (mAdRequest != null && !mAdRequest.isLviewRequested()) {                
                AdPing.getInstance().doStepPing100(mAdRequest, errorCode);
            }
            break;
        case ErrorCode.EC200:
        case ErrorCode.EC201:
        case ErrorCode.EC203:
        case ErrorCode.EC205:
        case ErrorCode.EC208:
        case ErrorCode.EC300:
        case ErrorCode.EC605:
            doFunnelPing(errorCode);
            break;
        case ErrorCode.EC204:
            // 只统计第一条
            if (mCurrentAdItemIndex != 0) {
                break;
            }
            
            AdPing.getInstance().doStepPing200(mFirstAdItem, mAdResponse, errorCode);
            break;
        case ErrorCode.EC301:
        case ErrorCode.EC602:
            AdPing.getInstance().doStepPing200(mFirstAdItem, mAdResponse, errorCode);
            break;
        }
    }
    
    // 未预请求时按请求上报，否则对预请求返回的第一条广告上报
    private void doFunnelPing(int errorCode) {
        if (mAdRequest != null) {
            if (!mAdRequest.isLviewRequested()) {
                AdPing.getInstance().doStepPing100(mAdRequest, errorCode);
            } else {
                AdResponse adResponse = mAdRequest.getAdResponse();
                if (adResponse != null && adResponse.getAdItemArray() != null
                        && adResponse.getAdItemArray().length > 0) {
                    AdItem adItem = adResponse.getAdItemArray()[0];
                    AdPing.getInstance().doStepPing200(adItem, adResponse, errorCode);
                }
            }
        }
    }

    /**
     * Called when the main video starts. For a pre-roll it reports every pending empty item and
     * destroys; for other types nothing happens.
     */
    public void informVideoPlayed() {
        SLog.d(TAG, "informVideoPlayed");
        // only loading ad will do empty ping here
        if (mAdType == TYPE_LOADING) {
            doEmptyPing(true);
            destroy();
        }
    }

    /**
     * Called when the main video ends. Loading still pending at this point counts as a timeout. A
     * post-roll that failed with EC101 was kept alive by fireFailedEvent and is now given its
     * empty pings and destroyed.
     */
    public void informVideoFinished() {
        SLog.d(TAG, "informVideoFinished");

        if (!isAdLoadingFinished) {
            informAdSkipped(SkipCause.REQUEST_TIMEOUT);
            return;
        }

        if (mAdType == TYPE_POSTROLL) {
            if (mErrorCode != null && mErrorCode.getCode() == ErrorCode.EC101) {
                doEmptyPing(true);
                destroy();
                return;
            }
        }
    }

    /**
     * Called when the last ad finished. Reports all empty items, counts one more played run, sends
     * the end ping and played time for the current item, records its full duration, then runs
     * stopAd with isskip false.
     */
    public void informAdFinished() {
        SLog.d(TAG, "informAdFinished");

        mAdMonitor.setIsskip(false);

        doEmptyPing(true);

        mAppConfigController.addAdPlayedAmount();

        if (mAdResponse != null) {
            checkLastFramePing(mCurrentAdItemIndex);
            mAppConfigController.setAdPlayedTime(
                    mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getOid());
            mAppConfigController.setAdPlayedLastTime();
            
            mAdMediaItemStats[mCurrentAdItemIndex].setVideopt(mAdResponse.getAdItemArray()[mCurrentAdItemIndex].getDuration());
        }
        
        stopAd();
    }

    /**
     * True when an AdPage exists and reports an open landing view.
     */
    public boolean hasLandingView() {
        if (mAdPage != null) {
            return mAdPage.hasLandingView();
        }
        SLog.d(TAG, "hasLandingView false");
        return false;
    }
    
    public void closeLandingView() {
        if (mAdPage != null) {
            mAdPage.closeLandingView();
        }
    }

    private void handleLandscape() {
        SLog.d(TAG, "handleLandscape");

        mHandler.sendEmptyMessage(MESSAGE_SCREEN_LANDSCAPE);
    }

    private void handlePortrait() {
        SLog.d(TAG, "handlePortrait");

        mHandler.sendEmptyMessage(MESSAGE_SCREEN_PORTRAIT);
    }

    /**
     * Rotation shows up as a size change and is posted to the handler as portrait or landscape. TV
     * apps and square displays are ignored.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mIsTVApp) {
            return;
        }

        int orientation = getScreenOrientation();
        SLog.d(TAG, "onSizeChanged orientation: " + orientation + ", size w: " + w + ", h: " + h + ", "
                + "oldw: " + oldw + ", oldh: " + oldh);

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            handlePortrait();
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            handleLandscape();
        }
    }

    /**
     * Compares the default display's width and height: 1920x1080 gives landscape, 1080x1920
     * portrait, equal sides square.
     */
    private int getScreenOrientation() {
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int orientation;
        if (display.getWidth() == display.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (display.getWidth() < display.getHeight()) {
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }

        return orientation;
    }
    
    /**
     * Flags 0 changes the music stream without showing the system volume UI.
     */
    private void setAdVolume(int volume)
    {
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }
    
    private int getCurrentVolume() {
        if (mAudioManager != null) {
            return mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        
        return 0;
    }
    
    /**
     * Restores the video volume after the ad. When muted with shouldBeResumed set, it restores
     * mVideoVolume if the last unmuted level is still the ad's starting level, else that last
     * level. When not muted and still at the starting level, mVideoVolume comes back, e.g. video
     * 10, ad 8, back to 10. A level the user changed, e.g. 12, is kept.
     */
    private void resumeAdVolume() {
        float ratio = 0.8f;
        if (mAudioManager != null) {

            int tempVolume = (int) (mVideoVolume * ratio + 0.5f);

            // when ad is mute
            if (mCurrentVolume == 0 && shouldBeResumed) {
                if (tempVolume == mLastUnmuteVolume) {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mLastUnmuteVolume, 0);
                }
            } else if (mCurrentVolume == tempVolume) { // user not manual
                                                        // change the volume
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mVideoVolume, 0);
            }
            // else user change the volume manually,just return
        }
    }
    
    public void destroy() {
        SLog.d(TAG, "ad is destroyed");

        // destroy() can be reached from several paths (failure, stopAd, close of a pause ad,
        // informVideoPlayed). The DESTROYED state makes repeat calls for the same request do
        // nothing; a new request clears hasMonitorPinged, so its destroy() runs again.
        if (mViewState == ViewState.DESTROYED && hasMonitorPinged) {
            return;
        }

        // Unregister errors, e.g. for a receiver that was not registered, are ignored; the field
        // is cleared only on success.
        if (mVolumeReceiver != null) {
            try {
                mContext.unregisterReceiver(mVolumeReceiver);
                mVolumeReceiver = null;
                SLog.v("unregisterVolumeReceiver");
            } catch (Throwable e) {
            }
        }

        if (mInstallReceiver != null) {
            try {
                mContext.unregisterReceiver(mInstallReceiver);
                mInstallReceiver = null;
                SLog.v("unregisterInstallReceiver");
            } catch (Throwable e) {
            }
        }
        
        // Sent before the state becomes DESTROYED; hasMonitorPinged stops a second ping on later
        // calls for the same request.
        handleMonitorPing();
		
		// 停止下载图片
        LoadService.getInstance().stop();

		// 保存Cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		AdCookie.getInstance().saveCookie();
        }

        // Callbacks stop here; the host must call setAdListener again for the next load.
        removeAdListener();

        mAnchor = null;
        
        mViewState = ViewState.DESTROYED;
    }
        
    /**
     * Once per request: sends the error through doStepPing, closes the landing page's quality
     * record, then sends the monitor ping.
     */
    private void handleMonitorPing() {        
        if (!hasMonitorPinged) {
            if (mErrorCode != null && mAdMonitor != null) {
                mAdMonitor.setErrorCode(mErrorCode);
                doStepPing();
            }
            
            // 传递出来
            if (mAdPage != null && mAdPage.getAdQuality() != null) {
            	SLog.d("mAdPage.getAdQuality().exit()");
                mAdPage.getAdQuality().exit();
            }

            AdPing.getInstance().doMonitorPing(mAdMonitor);
            
            hasMonitorPinged = true;
        }
    }
    
    /**
     * Cookies are handled only on Gingerbread or later.
     */
    private void initGlobalParams(Context context) {
        // 初始化设备信息
        Utils.initParams(context);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            AdCookie.getInstance().initCookie();
        }
    }
           
    /* Pause ad stuff. */
    private void loadPauseAd(AdRequest adRequest) {
        remove();

        initPauseAdParameters();
        
        AdLoad adLoad = new AdLoad(adRequest);
        adLoad.setRequestListener(new AdRequestListener() {

            @Override
            public void onResponse(AdResponse response) {
                if (adLoad.isCanceled()) {
                    return;
                }

                isAdLoadingFinished = true;
                
                mAdResponse = response;

                if (mAdListener != null) {
                    try {
                        if (isHollyWoodVip()) {
                            if (!isWarnerVideo() || !mAppAdConfig.shouldWarnerHaveAd()) {
                                if (mAdResponse.getAdItemArray().length > 0) {
                                    SLog.d(TAG, "User is vip with Ad.");
                                    mErrorCode = new ErrorCode(ErrorCode.EC230, ErrorCode.EC230_MSG);
                                    fireFailedEvent();
                                    return;
                                }
                            }
                        }
                        
                        mAdListener.onReceiveAd(null, TYPE_PAUSE);
                    } catch (Exception e) {
                    }
                }
            }

            @Override
            public void onFailed(ErrorCode error) {
                if (adLoad.isCanceled()) {
                    return;
                }

                isAdLoadingFinished = true;

                mErrorCode = error;
                fireFailedEvent();
            }

        });

        AdService.getInstance().doRequest(adLoad);
    }
    
    /**
     * Sets DEFAULT, overwriting the REMOVED that remove() set just before.
     */
    private void initPauseAdParameters() {
        mViewState = ViewState.DEFAULT;
    }

    /**
     * Builds the pause overlay: the image centred at half of Utils.sHeight wide, height by aspect,
     * with a close button at its top right. Example: sHeight 1080 gives width 540, and a 600x300
     * image gets height 270. The view goes into the activity's content view and the exposure ping
     * goes out at position 0.
     */
    private void addPauseAd() {
        if (mAdResponse == null || mAdResponse.getAdItemArray().length == 0) {
            return;
        }
        
        AdItem pauseAdItem = mAdResponse.getAdItemArray()[0];
        // Stats are set up before the image check, so an item without an image still has an entry.
        mAdMediaItemStats = new AdMediaItemStat[1];
        mAdMonitor.setAdQualityArray(mAdMediaItemStats);
        mAdMediaItemStats[0] = new AdMediaItemStat(pauseAdItem.getVid(), pauseAdItem.getOid());
        Bitmap pauseAdImage = pauseAdItem.getPauseAdImage();
        
        if (pauseAdImage == null) {
            return;
        }

        FrameLayout pauseView = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = null;

        ImageView imageview = new ImageView(mContext);
        imageview.setImageBitmap(pauseAdImage);

        // 按图片宽高显示、否则ImageView不居中
        int imgWidth = pauseAdImage.getWidth();
        int imgHeight = pauseAdImage.getHeight();
        int width = Utils.sHeight / 2;
        int height = width * imgHeight / imgWidth;
        params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        pauseView.addView(imageview, params);

        imageview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick();
            }
        });

        String closeFile = "images/ad_close_orange.png";
        Button closeButton = createButton(closeFile);
        FrameLayout.LayoutParams imgLp = new FrameLayout.LayoutParams((int) (40 * Utils.sDensity),
                (int) (40 * Utils.sDensity));
        imgLp.gravity = Gravity.RIGHT | Gravity.TOP;
        pauseView.addView(closeButton, imgLp);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER;
        addView(pauseView, params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (mAnchor != null) {
            // Needs an Activity context; mAnchor only decides whether the view is added.
            Activity a = (Activity) mContext;
            ViewGroup rootView = (ViewGroup) a.getWindow().getDecorView().findViewById(android.R.id.content);
            if (rootView != null) {
                rootView.addView(this, params);
            }
        }
        
        setFocusable(true);
        requestFocus();
        
        AdPing.getInstance().handlePing(mAdResponse, 0, 0, true, false);
    }
     
    /** Receiver Classes */    
    private class VolumeReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            
            String action = intent.getAction();

            if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                if (isInitReceive) {
                    isInitReceive = false;
                    return;
                }
                
                int state = intent.getIntExtra("state", -1);
                
                if (state != 1) {
                    shouldBeResumed = true;
                    
                    if (mCurrentVolume > 0) {
                        mLastUnmuteVolume = mCurrentVolume;
                    }
                    setAdVolume(0);
                    mCurrentVolume = 0;
                    imgVolume.setSelected(true);
                } else {
                    setAdVolume(mCurrentVolume);
                    imgVolume.setSelected(mCurrentVolume <= 0);
                }
            } else {
                // These extras name the changed stream and its new value; other streams are
                // ignored.
                int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);
                if (streamType != AudioManager.STREAM_MUSIC) {
                    return;
                }
                
                int progress = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
                // Unchanged values, such as the echo of a volume this view set, are ignored.
                if (progress == mCurrentVolume) {
                    return;
                }
                
                if (progress > 0) {
                    mLastUnmuteVolume = progress;
                } else {
                    shouldBeResumed = imgVolume.isSelected();
                }
                mCurrentVolume = progress;

                imgVolume.setSelected(mCurrentVolume <= 0);
            }
        }
    }
    
    /**
     * Any package add, replace or remove posts MESSAGE_SHOW_DETAIL again, which works out the
     * button label from the app status and shows the button.
     */
    private class InstallReceiver extends BroadcastReceiver {
        
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            
            String action = intent.getAction();
            
            if (Intent.ACTION_PACKAGE_ADDED.equals(action) 
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                SLog.v("InstallReceiver", action);
                mHandler.sendEmptyMessage(MESSAGE_SHOW_DETAIL);
            }
        }
    }
}
