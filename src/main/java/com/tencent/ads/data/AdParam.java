/*
 * Holds the query-parameter names and fixed values that request builders such as AidInfo and
 * VidInfo put into their parameter maps. Most members are constants. FROM_VALUE, PLATFORM_VALUE
 * and AD_TYPE_LOADING_VALUE are mutable: the static initializer sets TV-specific values for them
 * once, when the class is first used, so every later read sees the app-specific value.
 */
package com.tencent.ads.data;

import com.tencent.ads.utility.AdSetting;

public final class AdParam {

    public static final String VID = "vid";
    public static final String CID = "cid";
    public static final String FROM = "from";
    public static final String ADTYPE = "adtype";
    public static final String COVERID = "coverid";
    public static final String L = "l";
    public static final String OADID = "oadid";
    public static final String TY = "ty";
    public static final String AD_TYPE = "ad_type";
    public static final String PF = "pf";
    public static final String ADAPTOR = "adaptor";
    public static final String V = "v";
    public static final String VIDS = "vids";
    public static final String OTYPE = "otype";
    public static final String SPEED = "speed";
    public static final String SDK_TYPE = "sdktype";
    /**
     * Values meant for the SDK_TYPE key; they are strings because every parameter goes into a
     * String map.
     */
    public static final String SDK_TYPE_VIDEO = "1";
    public static final String SDK_TYPE_NON_VIDEO = "2";

    public static final String APPVER = "appVer";
    public static final String ENCRYPTVER = "encryptVer";
    public static final String DTYPE = "dtype";
    public static final String DEFN = "defn";
    public static final String CKEY = "cKey";
    public static final String DEVICE = "device";
    public static final String CLIP = "clip";
    public static final String LCOUNT = "lcount";
    public static final String STEP = "step";
    public static final String T = "t";

    public static final String TARGET = "target";
    public static final String TPID = "tpid";

    public static final String PRELOAD = "preload";
    public static final String APPVERSION = "appversion";
    public static final String PU = "pu";
    public static final String LIVE = "live";

    public static final String DURA = "dura";

    // for actid
    public static final String ACTID = "actid";

    /**
     * Values for the ADTYPE key. AidInfo sends "1" for AdView.TYPE_PAUSE, "0" for
     * AdView.TYPE_LOADING and "3" for any other ad type.
     */
    public static final String ADTYPE_VALUE = "0";
    public static final String ADTYPE_PAUSE_VALUE = "1";
    public static final String ADTYPE_POSTROLL_VALUE = "3";

    public static final String TY_VALUE = "web";

    /**
     * These go under the ad_type key, which is a different string from adtype above.
     */
    public static final String AD_TYPE_PAUSE_VALUE = "WZ";
    public static final String AD_TYPE_POSTROLL_VALUE = "WH";

    /**
     * Not final because the static block below reassigns it. Under the TV app, AidInfo's request
     * sends from=7 instead of from=5.
     */
    public static String FROM_VALUE = "5";
    public static String PLATFORM_VALUE = "10303";
    public static final String OTYPE_VALUE = "xml";
    public static final String APPVER_VALUE = "1.0";
    public static final String ENCRYPTVER_VALUE = "1.0";
    public static final String CLIP_VALUE = "1";
    public static final String PRELOAD_VALUE = "1";
    public static String AD_TYPE_LOADING_VALUE = "WL";

    // for actid
    public static final String ACTID_TYPE_PAGE = "16001";

    /**
     * Values for the ACTID key; the three download variants differ only in their numeric string.
     */
    public static final String ACTID_TYPE_DOWNLOAD_NORMAL = "10185";
    public static final String ACTID_TYPE_DOWNLOAD_YYB = "10183";
    public static final String ACTID_TYPE_DOWNLOAD_TOAST = "10184";

    //for request id key
    public static final String REQUEST_ID = "requestid";

    /**
     * Keys for device and environment fields. Of the shown builders, only VidInfo uses one of
     * them: PLATFORM, filled from the request.
     */
    public static final String PLATFORM = "platform";
    public static final String OSVERSION = "osversion";
    public static final String TIMESTAMP = "timestamp";
    public static final String HWMODEL = "hwmodel";
    public static final String MACADDRESS = "macaddress";
    public static final String WIFINAME = "wifiName";
    public static final String ROUTERMACADDRESS = "routerMacAddress";
    public static final String OPENUDID = "openudid";
    public static final String HWMACHINE = "hwmachine";
    public static final String NETSTATUS = "netstatus";

    public static final String APPNAME = "appname";
    public static final String IMEI = "imei";
    /**
     * The constant's name and its key string differ. Go by the string "mobileNetworkCode" when
     * matching server fields.
     */
    public static final String SIMOPERATOR = "mobileNetworkCode";
    public static final String QQ = "qq";
    public static final String BRANDS = "brands";
    public static final String RESOLUTION = "resolution";
    public static final String SDKVERSION = "sdkversion";
    public static final String SCREENSIZE = "screenSize";
    public static final String MID = "mid";
    public static final String ANDROIDID = "androidid";
    public static final String CHID = "chid";

    // TV app uses its own from/platform/loading values
    static {
        // Evaluated once, at class initialization. If AdSetting.CURRENT_APP changes after that,
        // these three values do not follow it.
        if (AdSetting.CURRENT_APP == AdSetting.APP.TV) {
            FROM_VALUE = "7";
            PLATFORM_VALUE = "10603";
            AD_TYPE_LOADING_VALUE = "TL";
        }
    }
}
