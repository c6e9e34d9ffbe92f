/*
 * Fixed build settings for the ad SDK (target app, version strings, channel id, client domain)
 * plus a switch for its logging.
 */
package com.tencent.ads.utility;

import com.tencent.ads.mma.mobile.tracking.util.Logger;

public class AdSetting {

    public static final String CHID_TAIJIE = "100";

    public static enum APP {
        VIDEO, MUSIC, NEWS, TV, WECHAT, WUTUOBANG
    }

    public static final APP CURRENT_APP = APP.TV;
    public static final String SDK_VERSION = "QTandroid_TV_V1.0";
    public static final String APP_VERSION_CODE = "150414";
    /**
     * CHID and CLIENT_DOMAIN are not final, so other code can change them at run time, unlike the
     * constants above.
     */
    public static String CHID = "901";
    public static String CLIENT_DOMAIN = "ott.video.qq.com";

    public static final boolean USE_DOWNLOADERSDK = false;

    /**
     * Turns the SDK's own log and the tracking library's debug log on or off together.
     */
    public static final void enableAdLog(boolean enabled) {
        SLog.enableLog = enabled;
        Logger.DEBUG_LOG = enabled;
    }

}
