/*
 * Holds ad policy values the host app sets at runtime, in one lazily created instance. Numeric
 * limits default to NOT_SET, which readers treat as no limit or fall back from. AdService reads
 * the daily cap, minimum interval, request timeout and cached-video switch from here. A few
 * setters keep nothing locally and instead write into AdSetting statics or AdStore, so their
 * values must be read from there.
 */
package com.tencent.ads.service;

import com.tencent.ads.utility.AdSetting;

import java.util.List;

public class AppAdConfig {

    private static AppAdConfig mAppConfig = null;

    /**
     * Compared with AppConfigController's daily play count; reaching it blocks the request with
     * EC601.
     */
    private int mMaxAdFrequencyPerDay = NOT_SET;// -99: not set

    /**
     * In seconds; AdService multiplies it by 1000 and compares it with the time since the last
     * play.
     */
    private int mMinAdInterval = NOT_SET;

    private int mMaxSameAdInterval = NOT_SET;

    private int mSkipAdThreshold = NOT_SET;// in seconds, -99 is not set

    private boolean mIsShowAdDetailButton = true;

    private int mAdDetailShowTime = NOT_SET;// in seconds, -99 is not set

    /**
     * Takes BROWSER or WEBVIEW; defaults to WEBVIEW.
     */
    private int mOpenLandingPageWay = WEBVIEW;

    private int mMaxAdAmount = NOT_SET;// -99 is not set
    
    private int mMinVideoDurationForAd = NOT_SET;// -99 is not set
    
    /**
     * When NOT_SET, AdService falls back to AdConfig's total timeout; either way the value is
     * raised to at least 2 seconds.
     */
    private int mAdRequestTimeout = NOT_SET;// in seconds, -99 is not set
    
    private boolean mSupportFullscreenClick = true;// default true
    
    private boolean mUseMma = false;
    
    private boolean mShowAdLog = false;
    
    /**
     * Only consulted for PLAY_CACHE requests, which also need Wi-Fi.
     */
    private boolean mEnableAdForCacheVideo = true;
    
    private boolean mShouldWarnerHaveAd = true;
    
    private boolean mIsTestMode = false;

    public static final int BROWSER = 0;
    public static final int WEBVIEW = 1;
    /**
     * Sentinel for unset values; every numeric limit here starts at it, mOpenLandingPageWay
     * excepted.
     */
    public static final int NOT_SET = -99;

    private AppAdConfig() {
    }

    public static synchronized AppAdConfig getInstance() {
        if (mAppConfig == null) {
            mAppConfig = new AppAdConfig();
        }
        return mAppConfig;
    }

    public int getMaxAdFrequencyPerDay() {
        return mMaxAdFrequencyPerDay;
    }

    public void setMaxAdFrequencyPerDay(int maxAdFrequencyPerDay) {
        this.mMaxAdFrequencyPerDay = maxAdFrequencyPerDay;
    }

    public int getMinAdInterval() {
        return mMinAdInterval;
    }

    public void setMinAdInterval(int minAdInterval) {
        this.mMinAdInterval = minAdInterval;
    }

    public int getMaxSameAdInterval() {
        return mMaxSameAdInterval;
    }

    public void setMaxSameAdInterval(int maxSameAdInterval) {
        this.mMaxSameAdInterval = maxSameAdInterval;
    }

    public int getSkipAdThreshold() {
        return mSkipAdThreshold;
    }

    public void setSkipAdThreshold(int skipAdThreshold) {
        this.mSkipAdThreshold = skipAdThreshold;
    }

    public boolean isShowAdDetailButton() {
        return mIsShowAdDetailButton;
    }

    public void setIsShowAdDetailButton(boolean isShowAdDetailButton) {
        this.mIsShowAdDetailButton = isShowAdDetailButton;
    }

    public int getAdDetailShowTime() {
        return mAdDetailShowTime;
    }

    public void setAdDetailShowTime(int adDetailShowTime) {
        this.mAdDetailShowTime = adDetailShowTime;
    }

    public int getOpenLandingPageWay() {
        return mOpenLandingPageWay;
    }

    public void setOpenLandingPageWay(int openLandingPageWay) {
        this.mOpenLandingPageWay = openLandingPageWay;
    }

    public int getMaxAdAmount() {
        return mMaxAdAmount;
    }

    public void setMaxAdAmount(int maxAdAmount) {
        this.mMaxAdAmount = maxAdAmount;
    }

    public int getMinVideoDurationForAd() {
        return mMinVideoDurationForAd;
    }

    public void setMinVideoDurationForAd(int minVideoDurationForAd) {
        this.mMinVideoDurationForAd = minVideoDurationForAd;
    }

    public void setShowAdLog(boolean logEnabled) {
        mShowAdLog = logEnabled;
        // Also switches logging in AdSetting right away, so the flag here only records the last
        // choice.
        AdSetting.enableAdLog(logEnabled);
    }

    public boolean isShowAdLog() {
        return mShowAdLog;
    }

    public void setInterceptList(List<String> interceptList, boolean isWhiteList) {
        // Stored in AdStore, not here; read it back with AdStore.getInterceptList and isWhiteList.
        AdStore.getInstance().setInterceptList(interceptList, isWhiteList);
    }

    public boolean isSupportFullscreenClick() {
        return mSupportFullscreenClick;
    }

    public void setSupportFullscreenClick(boolean supportFullscreenClick) {
        this.mSupportFullscreenClick = supportFullscreenClick;
    }
    
    public boolean isUseMma() {
        return mUseMma;
    }

    public void setUseMma(boolean useMma) {
        this.mUseMma = useMma;
    }
    
public int getAdRequestTimeout() {
    return mAdRequestTimeout;
}

public void setAdRequestTimeout(int adRequestTimeout) {
    this.mAdRequestTimeout = adRequestTimeout;
}

public boolean isEnableAdForCacheVideo() {
    return mEnableAdForCacheVideo;
}

public void setEnableAdForCacheVideo(boolean enableAdForCacheVideo) {
    this.mEnableAdForCacheVideo = enableAdForCacheVideo;
}

public boolean shouldWarnerHaveAd() {
    return mShouldWarnerHaveAd;
}

public void setEnableWarnerHaveAd(boolean shouldWarnerHaveAd) {
    mShouldWarnerHaveAd = shouldWarnerHaveAd;
}

public boolean isTestMode() {
    return mIsTestMode;
}

public void setTestMode(boolean isTestMode) {
    mIsTestMode = isTestMode;
}

public void setChid(String chid) {
    // Writes straight into the AdSetting static, so the value applies process-wide and has no
    // getter here.
    AdSetting.CHID = chid;
}

public void setDomain(String domain) {
    AdSetting.CLIENT_DOMAIN = domain;
}
}
