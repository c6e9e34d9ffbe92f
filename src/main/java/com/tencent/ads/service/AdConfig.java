/*
 * Loads, stores and serves the ad SDK's remote configuration: on/off switches, numeric limits,
 * server endpoints and the channels to monitor. A lazily created singleton opens a private
 * SharedPreferences store, and updateSp copies every stored string into typed in-memory fields,
 * falling back to compile-time defaults when a key is absent or not numeric. update uses the last
 * update time and the expiry interval to decide whether to keep the cached values or start a
 * background thread. That thread fetches an XML document, writes it into the store through
 * updateSharedPreferences, refreshes the fields, then runs the MMA and cache upkeep. Getters only
 * read the fields, so a value changes only after updateSp runs again.
 */
package com.tencent.ads.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.mma.mobile.tracking.api.Countly;
import com.tencent.ads.network.InternetService;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The in-memory fields start at the same values as the DEFAULT_ strings, so getters return usable
 * values even before the first fetch. Each later updateSp call overwrites them from the store.
 */
public class AdConfig {

    private static final String TAG = "AdConfig";
    
    /**
     * Name of the preferences file. init opens it with MODE_PRIVATE, and every key below lives in
     * it.
     */
    private static final String AdConfiguration = "ads.service.AdConfiguration";

    /**
     * Created once by getInstance while it holds the class lock, and never replaced afterwards.
     */
    private static AdConfig mAdConfig = null;

    /**
     * Assigned in init before the first updateSp call. Every read and write of persisted
     * configuration goes through this object.
     */
    private SharedPreferences mPreferences;

    // 全局控制
    private static final String PARAM_UPDATE_TIME = "updateTime";
    /**
     * Stored as a long by updateLastAdPlayTime rather than as a string like most other keys, and
     * read back with getLong.
     */
    private static final String PARAM_AD_PLAY_TIME = "adplayTime";
    private static final String PARAM_OPEN_AD = "ad";
    private static final String PARAM_OPEN_CLICK = "click";
    private static final String PARAM_OPEN_CACHE = "cache";
    private static final String PARAM_OPEN_SKIP = "skip";
    private static final String PARAM_CLICK_SHOWTIME = "showtime";
    private static final String PARAM_REPORT_RATE = "report";
    private static final String PARAM_FREQUENCY = "frequency";
    /**
     * The stored value counts as enabled when it equals "true" ignoring case, and it defaults to
     * enabled when the key is absent.
     */
    private static final String PARAM_ADAPTOR = "enableLviewAdaptor";
    // 服务器地址
    private static final String PARAM_ADID_URL = "adid";
    private static final String PARAM_OID_URL = "oid";
    private static final String PARAM_EXCEPTION_URL = "exceptionurl";
    private static final String PARAM_MEDIA_URL = "mediahls";
    private static final String PARAM_MONITOR_URL = "log";
    private static final String PARAM_CONFIG_URL = "config";
    private static final String PARAM_FREQ_URL = "freqUrl";
    // 应用数据
    private static final String PARAM_FULLSCREEN = "fullsreen";
    private static final String PARAM_FEEDBACK = "feedback";
    private static final String PARAM_UPDATEURL = "updateurl";
    private static final String PARAM_DURATION = "duration";
    private static final String PARAM_SECCLICK = "secclick";
    private static final String PARAM_TESTUSER = "testuser";
    private static final String PARAM_EXPIREDTIME = "expiredtime";
    private static final String PARAM_VERSION = "version";
    private static final String PARAM_SOID = "";
    // 广告
    private static final String PARAM_PERTIMEOUT = "pertimeout";
    private static final String PARAM_TOTALTIMEOUT = "totaltimeout";
    private static final String PARAM_TEMPLATE = "template";
    private static final String PARAM_COOKIE = "cookie";
    // ckey
    private static final String PARAM_PLATFORM = "platform";
    private static final String PARAM_CLIENTVER = "clientVer";
    private static final String PARAM_ENCRYPTVER = "encryptVer";
    private static final String PARAM_MAGICNUM = "magicNum";
    // Timestamp
    private static final String PARAM_TIMESTAMP_URL = "timestamp";
    private static final String PARAM_HLS = "hls";
    // MMA
    private static final String PARAM_USEMMA = "usemma";
    // DownloaderSDK
    private static final String PARAM_USEDOWNLOADERSDK = "usedownloaderSDK";
    /**
     * Holds the configuration source passed to the MMA tracker in updateMma. That call is skipped
     * when the stored value is empty.
     */
    private static final String PARAM_MMACONFIG = "mmaconfig";
    // 跨网广告
    private static final String PARAM_ALL_NETWORK_AD = "allNetworkAd";
    // 视频缓存
    private static final String PARAM_ENABLE_VIDEO_CACHE = "enableVideoCache";
    /**
     * This key and maxVideoCacheCount are read as numbers and passed together to
     * AdVideoCache.updateCacheFiles at the end of a background update.
     */
    private static final String PARAM_VIDEO_CACHE_EXPIRED_TIME = "videoCacheExpiredTime";
    private static final String PARAM_MAX_VIDEO_CACHE_COUNT = "maxVideoCacheCount";
    // 垫片广告域名
    private static final String PARAM_EXPOSURE_URL = "exposureUrl";
    private static final String PARAM_CLICK_URL = "clickUrl";
    private static final String PARAM_MIND_URL = "mindUrl";
    private static final String PARAM_LVIEW_URL = "lviewUrl";
    private static final String PARAM_PIC_MONITOR_URL = "monitorUrl";
    // 开屏、频道banner几秒轮播
    private static final String PARAM_SPLASH_AD_INTERVAL = "splashAdInterval";
    private static final String PARAM_CHANNEL_AD_INTERVAL = "channelAdInterval";
    private static final String PARAM_MONITOR_INTERVAL = "monitorInterval";
    // WWAN网络请求发送宽带timeout
    private static final String PARAM_WWAN_TIMEOUT = "wwanRequestTimeout";
    private static final String PARAM_CACHE_EXPIRED_TIME = "cacheExpiredTime";
    /**
     * Holds a JSON object string that maps a channel id to a comma-separated list of ad types.
     * updateSharedPreferences writes it and updateSp splits it into reportChannelType.
     */
    private static final String PARAM_MONITOR_RANGE = "monitoringRange";
    /**
     * The XML paths for these two keys are controller/deviceLevel and controller/defn, which
     * differ from the key strings stored here.
     */
    private static final String PARAM_SPLASH_DEVICE_LEVEL = "splashDeviceLevel";
    private static final String PARAM_SPLASH_DEFN = "splashDefn";

    // 开关默认值
    private static final String DEFAULT_OPEN_AD = "true";
    private static final String DEFAULT_OPEN_CLICK = "true";
    private static final String DEFAULT_OPEN_CACHE = "false";
    private static final String DEFAULT_OPEN_SKIP = "true";
    private static final String DEFAULT_CLICK_SHOWTIME = "1";
    private static final String DEFAULT_REPORT_RATE = "100";
    private static final String DEFAULT_FREQUENCY = "0";
    private static final String DEFAULT_FULLSCREEN = "false";
    private static final String DEFAULT_DURATION = "180";
    private static final String DEFAULT_TESTUSER = "false";
    /**
     * Read in seconds: update multiplies it by 1000 before comparing it with elapsed milliseconds,
     * so 7200 means a re-fetch after 7,200,000 ms, which is two hours.
     */
    private static final String DEFAULT_EXPIREDTIME = "7200";
    private static final String DEFAULT_VERSION = "";
    /**
     * Unlike the integer defaults, this one is parsed with Float.parseFloat. It is also the
     * fallback value when the stored text cannot be parsed.
     */
    private static final String DEFAULT_PERTIMEOUT = "1.0";
    private static final String DEFAULT_TOTALTIMEOUT = "3";

    private static final String DEFAULT_PLATFORM = "10303";
    private static final String DEFAULT_CLIENTVER = "1.0";
    private static final String DEFAULT_ENCRYPTVER = "1.0";
    private static final String DEFAULT_MAGICNUM = "12345";
    private static final String DEFAULT_ALL_NETWORK_AD = "false";
    private static final String DEFAULT_VIDEO_CACHE_EXPIRED_TIME = "21";
    private static final String DEFAULT_MAX_VIDEO_CACHE_COUNT = "30";

    // 域名初始化
    private static String QQ_DOMAIN = ".vendor.example";
    private static String L_QQ_DOMAIN = ".l.vendor.example";
    private static String VIDEO_QQ_DOMAIN = ".video.vendor.example";// .l(play)
    private static String T_DOMAIN = "http://t" + L_QQ_DOMAIN;
    private static String P_DOMAIN = "http://p" + L_QQ_DOMAIN;
    private static String C_DOMAIN = "http://c" + L_QQ_DOMAIN;
    private static String NEWS_DOMAIN = "http://news" + L_QQ_DOMAIN;
    // TV端使用客户端指定的域名
    static {
        String clientDomain = AdSetting.CLIENT_DOMAIN;
        if (AdSetting.CURRENT_APP == AdSetting.APP.TV && !TextUtils.isEmpty(clientDomain)) {
            if (!clientDomain.startsWith(".")) {
                clientDomain = "." + clientDomain;
            }
            QQ_DOMAIN = ".play" + clientDomain;
            L_QQ_DOMAIN = ".l" + clientDomain;
            VIDEO_QQ_DOMAIN = ".play" + clientDomain;
            T_DOMAIN = "http://t-l" + QQ_DOMAIN;
            P_DOMAIN = "http://p-l" + QQ_DOMAIN;
            C_DOMAIN = "http://c-l" + QQ_DOMAIN;
            NEWS_DOMAIN = "http://news-l" + QQ_DOMAIN;
        }
    }
    /**
     * These constants are declared after the static block, so textual initialisation order makes
     * them see the replaced domains. Moving them above the block would freeze them to the
     * defaults.
     */
    private static final String LIVES_DOMAIN = "http://lives" + L_QQ_DOMAIN;
    private static final String LIVEP_DOMAIN = "http://livep" + L_QQ_DOMAIN;
    private static final String DP3_DOMAIN = "http://dp3" + QQ_DOMAIN;
    private static final String VV_DOMAIN = "http://vv" + VIDEO_QQ_DOMAIN;// .l(play)
    private static final String AID_DOMAIN = "http://aid" + VIDEO_QQ_DOMAIN;// .l(play)
    /**
     * Every default endpoint below is built from the domain constants above. On TV with a client
     * domain, all of them therefore point at that domain.
     */
    private static final String DEFAULT_EXCEPTION_URL = DP3_DOMAIN + "/exception/";
    private static final String DEFAULT_MONITOR_URL = DP3_DOMAIN + "/videolog/?";
    private static final String DEFAULT_CONFIG_URL = DP3_DOMAIN + "/dynamic/?get_type=videosdk&platform=android";
    private static final String DEFAULT_FEEDBACK = DP3_DOMAIN + "/confstat/?setconf=videosdk";
    private static final String DEFAULT_UPDATEURL = DP3_DOMAIN + "/dynamic/?";
    private static final String DEFAULT_MMACONFIG = DP3_DOMAIN + "/dynamic/?get_type=videosdk&platform=android_static_mma";
    private static final String DEFAULT_OID_URL = LIVES_DOMAIN + "/livemsg?";
    private static final String DEFAULT_FREQ_URL = LIVEP_DOMAIN + "/livemsg?o=169";
    private static final String DEFAULT_SECCLICK = T_DOMAIN + "/?t=s";
    private static final String DEFAULT_MEDIA_URL = VV_DOMAIN + "/getvmind?";
    private static final String DEFAULT_ADID_URL = AID_DOMAIN + "/fcgi-bin/aid?";

    /**
     * The template default is a fixed string and does not follow the client-domain switch.
     */
    private static final String DEFAULT_TEMPLATE = "http://b.static.example/";

    // 垫片广告域名
    private static final String DEFAULT_EXPOSURE_URL = P_DOMAIN + "/p?";
    private static final String DEFAULT_CLICK_URL = C_DOMAIN + "/lclick?";
    private static final String DEFAULT_MIND_URL = T_DOMAIN + "/ping?t=s";
    private static final String DEFAULT_LVIEW_URL = NEWS_DOMAIN + "/app?";
    private static final String DEFAULT_PIC_MONITOR_URL = DP3_DOMAIN + "/newslog/?";

    // 开屏、频道banner几秒轮播更新
    private static final String DEFAULT_SPLASH_AD_INTERVAL = "600";
    private static final String DEFAULT_CHANNEL_AD_INTERVAL = "600";
    private static final String DEFAULT_MONITOR_INTERVAL = "180";
    // WWAN网络请求发送宽带timeout
    private static final String DEFAULT_WWAN_TIMEOUT = "30";

    /**
     * Parsed into cacheExpiredTime when the field is initialised, and reused as the fallback
     * string in updateSp.
     */
    private static final String DEFAULT_CACHE_EXPIRED_TIME = "7";

    // 全局控制信息配置
    private boolean isOpenAd = true;
    private boolean isOpenClick = true;
    private boolean isOpenCache = false;
    private boolean isOpenSkip = true;
    private int clickShowTime = 1;
    private int reportRate = 100;
    private int frequency = 0;
    /**
     * Mirrors the "true" fallback that updateSp uses for PARAM_ADAPTOR.
     */
    private boolean adaptor = true;
    private String adidUrl = DEFAULT_ADID_URL;
    private String oidUrl = DEFAULT_OID_URL;
    private String mediaUrl = DEFAULT_MEDIA_URL;
    private String monitorUrl = DEFAULT_MONITOR_URL;
    private String configUrl = DEFAULT_CONFIG_URL;
    private String exceptionUrl = DEFAULT_EXCEPTION_URL;
    private String freqUrl = DEFAULT_FREQ_URL;
    private String templateUrl = DEFAULT_TEMPLATE;
    private String mmaConfig = DEFAULT_MMACONFIG;
    private boolean isUseMma = true;
    private boolean isUseDownloaderSDK = false;
    private boolean isAllNetworkAd = false;

    private boolean enableVideoCache = true;
    /**
     * These two starting values match DEFAULT_VIDEO_CACHE_EXPIRED_TIME and
     * DEFAULT_MAX_VIDEO_CACHE_COUNT. They stay in effect if the stored strings are never numeric.
     */
    private int videoCacheExpiredTime = 21;
    private int maxVideoCacheCount = 30;

    // 应用数据配置
    private long lastUpdateTime = 0;
    /**
     * Milliseconds from System.currentTimeMillis. The value is 0 until updateLastAdPlayTime has
     * run at least once.
     */
    private long lastAdPlayTime = 0;
    private String feedback = DEFAULT_FEEDBACK;
    private String updateUrl = DEFAULT_UPDATEURL;
    private int duration = 180;
    private boolean fullscreen = false;
    private String secclick = DEFAULT_SECCLICK;
    private boolean testuser = false;
    private int expiredtime = 7200;
    private String version = DEFAULT_VERSION;
    private String soid = PARAM_SOID;

    // 广告配置
    private float pertimeout = 1.0f;// 单个广告超时时间
    private int totaltimeout = 3;// 超时广告个数

    // 可信开发环境检测
    private int magicNum = 12345;
    private int platform = 10303;
    private String clientVer = "1.0";
    private String encryptVer = "1.0";
    /**
     * Parsing the shared constants keeps these field defaults equal to the fallbacks that updateSp
     * uses.
     */
    private int cacheExpiredTime = Integer.parseInt(DEFAULT_CACHE_EXPIRED_TIME);

    private int splashInterval = Integer.parseInt(DEFAULT_SPLASH_AD_INTERVAL);
    private int channelInterval = Integer.parseInt(DEFAULT_CHANNEL_AD_INTERVAL);
    private int monitorInterval = Integer.parseInt(DEFAULT_MONITOR_INTERVAL);
    private int wwanTimeout = Integer.parseInt(DEFAULT_WWAN_TIMEOUT);

    /**
     * Matches the "21" fallback that updateSp uses for PARAM_SPLASH_DEVICE_LEVEL.
     */
    private int deviceLevel = 21;
    private String defn = "shd";
    private String mindUrl = DEFAULT_MIND_URL;
    private String clickUrl = DEFAULT_CLICK_URL;
    private String exposureUrl = DEFAULT_EXPOSURE_URL;
    private String lviewUrl = DEFAULT_LVIEW_URL;
    private String picMonitorUrl = DEFAULT_PIC_MONITOR_URL;
    /**
     * Null until the first updateSp call. After that, each call replaces it with a freshly built
     * map.
     */
    private HashMap<String, ArrayList<String>> reportChannelType;

    /**
     * Private so that getInstance, which also runs init, is the only way to obtain an instance.
     */
    private AdConfig() {

    }

    /**
     * The lock ensures only one instance is built and init runs once. init reads Utils.CONTEXT, so
     * that must be set before the first call.
     */
    public static synchronized AdConfig getInstance() {
        if (mAdConfig == null) {
            mAdConfig = new AdConfig();
            mAdConfig.init();
        }
        return mAdConfig;
    }

    /**
     * Opens the store and immediately loads the persisted values over the field defaults. Without
     * this step the getters would keep returning compile-time values until the next fetch.
     */
    private void init() {
        mPreferences = Utils.CONTEXT.getSharedPreferences(AdConfiguration, Context.MODE_PRIVATE);
        updateSp();
    }

    /**
     * 将配置文档写入SharedPreferences并更新内存Record
     * 
     * @param doc
     *            配置文档
     */
    public void updateSharedPreferences(Document doc) {
        // All values are staged on one editor, and commit happens only after the whole try block
        // succeeds. A failure part way through therefore leaves the stored configuration
        // untouched, and the staged edits are dropped.
        SharedPreferences.Editor e = mPreferences.edit();
        try {
            // 应用配置
            e.putString(PARAM_EXPIREDTIME, getNodeTextValue(doc, "/root/config/expiredtime"));
            // The update URL is stored only when URLUtil accepts it. Otherwise the previously
            // stored URL, or the default, stays in use.
            String tempUrl = getNodeTextValue(doc, "/root/config/updateurl");
            if (URLUtil.isValidUrl(tempUrl)) {
                e.putString(PARAM_UPDATEURL, tempUrl);
            }
            e.putString(PARAM_FEEDBACK, getNodeTextValue(doc, "/root/config/feedback"));
            // mma_config
            e.putString(PARAM_MMACONFIG, getNodeTextValue(doc, "/root/config/mmaconfig"));

            // 可信开发环境检测
            e.putString(PARAM_PLATFORM, getNodeTextValue(doc, "/root/ckey/platform"));
            e.putString(PARAM_CLIENTVER, getNodeTextValue(doc, "/root/ckey/clientVer"));
            e.putString(PARAM_ENCRYPTVER, getNodeTextValue(doc, "/root/ckey/encryptVer"));
            e.putString(PARAM_MAGICNUM, getNodeTextValue(doc, "/root/ckey/magicNum"));

            // 全局控制
            e.putString(PARAM_OPEN_AD, getNodeTextValue(doc, "/root/controller/ad"));
            e.putString(PARAM_OPEN_CLICK, getNodeTextValue(doc, "/root/controller/click"));
            e.putString(PARAM_OPEN_SKIP, getNodeTextValue(doc, "/root/controller/skip"));
            e.putString(PARAM_OPEN_CACHE, getNodeTextValue(doc, "/root/controller/cache"));
            e.putString(PARAM_REPORT_RATE, getNodeTextValue(doc, "/root/controller/report"));
            e.putString(PARAM_CLICK_SHOWTIME, getNodeTextValue(doc, "/root/controller/showtime"));
            e.putString(PARAM_FREQUENCY, getNodeTextValue(doc, "/root/controller/frequency"));
            e.putString(PARAM_ADAPTOR, getNodeTextValue(doc, "/root/controller/enableLviewAdaptor"));
            e.putString(PARAM_FULLSCREEN, getNodeTextValue(doc, "/root/controller/fullsreen"));
            e.putString(PARAM_TESTUSER, getNodeTextValue(doc, "/root/controller/testuser"));
            e.putString(PARAM_PERTIMEOUT, getNodeTextValue(doc, "/root/controller/pertimeout"));
            e.putString(PARAM_TOTALTIMEOUT, getNodeTextValue(doc, "/root/controller/totaltimeout"));
            e.putString(PARAM_DURATION, getNodeTextValue(doc, "/root/controller/duration"));
            e.putString(PARAM_USEMMA, getNodeTextValue(doc, "/root/controller/usemma"));
            e.putString(PARAM_USEDOWNLOADERSDK, getNodeTextValue(doc, "/root/controller/usedownloderSDK"));
            e.putString(PARAM_ALL_NETWORK_AD, getNodeTextValue(doc, "/root/controller/allNetworkAd"));

            // 服务器地址
            e.putString(PARAM_TIMESTAMP_URL, getNodeTextValue(doc, "/root/server/timestamp"));
            e.putString(PARAM_MEDIA_URL, getNodeTextValue(doc, "/root/server/mediahls"));
            e.putString(PARAM_ADID_URL, getNodeTextValue(doc, "/root/server/adid"));
            e.putString(PARAM_OID_URL, getNodeTextValue(doc, "/root/server/oid"));
            e.putString(PARAM_EXCEPTION_URL, getNodeTextValue(doc, "/root/server/exceptionurl"));
            e.putString(PARAM_MONITOR_URL, getNodeTextValue(doc, "/root/server/log"));
            e.putString(PARAM_FREQ_URL, getNodeTextValue(doc, "/root/server/frequency"));
            e.putString(PARAM_HLS, getNodeTextValue(doc, "/root/server/hls"));
            e.putString(PARAM_SECCLICK, getNodeTextValue(doc, "/root/server/secclick"));
            e.putString(PARAM_TEMPLATE, getNodeTextValue(doc, "/root/server/template"));

            // 视频缓存
            e.putString(PARAM_ENABLE_VIDEO_CACHE, getNodeTextValue(doc, "/root/controller/enableVideoCache"));
            e.putString(PARAM_VIDEO_CACHE_EXPIRED_TIME, getNodeTextValue(doc, "/root/controller/videoCacheExpiredTime"));
            e.putString(PARAM_MAX_VIDEO_CACHE_COUNT, getNodeTextValue(doc, "/root/controller/maxVideoCacheCount"));

            // 垫片广告配置
            e.putString(PARAM_EXPOSURE_URL, getNodeTextValue(doc, "/root/server/exposureUrl"));
            e.putString(PARAM_CLICK_URL, getNodeTextValue(doc, "/root/server/clickUrl"));
            e.putString(PARAM_MIND_URL, getNodeTextValue(doc, "/root/server/mindUrl"));
            e.putString(PARAM_LVIEW_URL, getNodeTextValue(doc, "/root/server/lviewUrl"));
            e.putString(PARAM_PIC_MONITOR_URL, getNodeTextValue(doc, "/root/server/monitorUrl"));

            // 开屏、频道banner几秒轮播更新
            e.putString(PARAM_SPLASH_AD_INTERVAL, getNodeTextValue(doc, "/root/controller/splashAdInterval"));
            e.putString(PARAM_CHANNEL_AD_INTERVAL, getNodeTextValue(doc, "/root/controller/channelAdInterval"));
            e.putString(PARAM_MONITOR_INTERVAL, getNodeTextValue(doc, "/root/controller/monitorInterval"));
            // WWAN网络请求发送宽带timeout
            e.putString(PARAM_WWAN_TIMEOUT, getNodeTextValue(doc, "/root/controller/wwanRequestTimeout"));

            e.putString(PARAM_CACHE_EXPIRED_TIME, getNodeTextValue(doc, "/root/controller/cacheExpiredTime"));
            e.putString(PARAM_SPLASH_DEVICE_LEVEL, getNodeTextValue(doc, "/root/controller/deviceLevel"));
            e.putString(PARAM_SPLASH_DEFN, getNodeTextValue(doc, "/root/controller/defn"));

            // 监控控制
            ArrayList<Node> nlist = XmlParser.getNodeList(doc, "/root/controller/monitoringRange/report[*]");
            JSONObject jsonObject = new JSONObject();
            for (Node node : nlist) {
                String channel = XmlParser.getNodeTextValue(node, "report/channel");
                String adTypeStr = XmlParser.getNodeTextValue(node, "report/adType");
                if (channel != null && adTypeStr != null) {
                    jsonObject.put(channel, adTypeStr);
                }
            }
            e.putString(PARAM_MONITOR_RANGE, jsonObject.toString());
        } catch (Exception ex) {
            SLog.d(TAG, "updateSharedPreferences throws Exception: " + ex.getMessage());
            AdPing.getInstance().doFeedbackPing(soid, ErrorCode.EC402);
            return;
        }
        // The timestamp is stamped only on success. update compares against it, so after a failed
        // parse the next update call fetches again instead of waiting for the expiry interval.
        e.putLong(PARAM_UPDATE_TIME, System.currentTimeMillis());
        // commit is synchronous, so the values are in the store before updateSp reads them back.
        e.commit();
        updateSp();
    }

    /**
     * Wraps XmlParser so that most missing nodes come back as null. For the listed required paths
     * a null value throws a NullPointerException instead, which aborts updateSharedPreferences
     * through its catch block.
     */
    private String getNodeTextValue(Document doc, String xPath) {
        String value = XmlParser.getNodeTextValue(doc, xPath);
        if (("/root/config/expiredtime".equals(xPath)) || ("/root/controller/ad".equals(xPath)) || ("/root/server/config".equals(xPath))) {
            if (value == null) {
                throw new NullPointerException(xPath + " is null");
            }
        }
        return value;
    }

    /**
     * 更新内存Record
     */
    private void updateSp() {
        // 全局控制
        String openAdStr = mPreferences.getString(PARAM_OPEN_AD, DEFAULT_OPEN_AD);
        // Every key is read as a string with its DEFAULT_ fallback and then converted. The method
        // runs after init and after each successful updateSharedPreferences, and it rebuilds all
        // derived fields from the store.
        String openClickStr = mPreferences.getString(PARAM_OPEN_CLICK, DEFAULT_OPEN_CLICK);
        String openCacheStr = mPreferences.getString(PARAM_OPEN_CACHE, DEFAULT_OPEN_CACHE);
        String openSkipStr = mPreferences.getString(PARAM_OPEN_SKIP, DEFAULT_OPEN_SKIP);
        String clickShowTimeStr = mPreferences.getString(PARAM_CLICK_SHOWTIME, DEFAULT_CLICK_SHOWTIME);
        String reportRateStr = mPreferences.getString(PARAM_REPORT_RATE, DEFAULT_REPORT_RATE);
        String frequencyStr = mPreferences.getString(PARAM_FREQUENCY, DEFAULT_FREQUENCY);

        // 应用数据
        String durationStr = mPreferences.getString(PARAM_DURATION, DEFAULT_DURATION);
        String expiredTimeStr = mPreferences.getString(PARAM_EXPIREDTIME, DEFAULT_EXPIREDTIME);
        // 广告
        String totalTimeoutStr = mPreferences.getString(PARAM_TOTALTIMEOUT, DEFAULT_TOTALTIMEOUT);
        String perTimeoutStr = mPreferences.getString(PARAM_PERTIMEOUT, DEFAULT_PERTIMEOUT);

        // 视频缓存
        String videoCacheExpiredTimeStr = mPreferences.getString(PARAM_VIDEO_CACHE_EXPIRED_TIME, DEFAULT_VIDEO_CACHE_EXPIRED_TIME);
        String maxVideoCacheCountStr = mPreferences.getString(PARAM_MAX_VIDEO_CACHE_COUNT, DEFAULT_MAX_VIDEO_CACHE_COUNT);

        // 服务器地址（可能为null）
        adidUrl = mPreferences.getString(PARAM_ADID_URL, DEFAULT_ADID_URL);
        oidUrl = mPreferences.getString(PARAM_OID_URL, DEFAULT_OID_URL);
        mediaUrl = mPreferences.getString(PARAM_MEDIA_URL, DEFAULT_MEDIA_URL);
        monitorUrl = mPreferences.getString(PARAM_MONITOR_URL, DEFAULT_MONITOR_URL);
        // 可能为空
        configUrl = mPreferences.getString(PARAM_CONFIG_URL, DEFAULT_CONFIG_URL);
        freqUrl = mPreferences.getString(PARAM_FREQ_URL, DEFAULT_FREQ_URL);
        // MMA配置
        mmaConfig = mPreferences.getString(PARAM_MMACONFIG, DEFAULT_MMACONFIG);
        // 异常服务器地址
        exceptionUrl = mPreferences.getString(PARAM_EXCEPTION_URL, DEFAULT_EXCEPTION_URL);

        // 可信
        clientVer = mPreferences.getString(PARAM_CLIENTVER, DEFAULT_CLIENTVER);
        encryptVer = mPreferences.getString(PARAM_ENCRYPTVER, DEFAULT_ENCRYPTVER);
        String platformStr = mPreferences.getString(PARAM_PLATFORM, DEFAULT_PLATFORM);
        String magicNumStr = mPreferences.getString(PARAM_MAGICNUM, DEFAULT_MAGICNUM);

        // 更新时间、上次播放时间
        lastUpdateTime = mPreferences.getLong(PARAM_UPDATE_TIME, 0);
        lastAdPlayTime = mPreferences.getLong(PARAM_AD_PLAY_TIME, 0);
        // 是否启用Lview适配
        adaptor = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ADAPTOR, "true"));
        // 是否使用MMA
        isUseMma = "true".equalsIgnoreCase(mPreferences.getString(PARAM_USEMMA, "true"));
        // 是否使用DownloaderSDK
        isUseDownloaderSDK = "true".equals(mPreferences.getString(PARAM_USEDOWNLOADERSDK, "false"));
        // 是否允许跨网广告
        isAllNetworkAd = "true".equals(mPreferences.getString(PARAM_ALL_NETWORK_AD, "false"));
        // 是否启用视频缓存
        enableVideoCache = "true".equalsIgnoreCase(mPreferences.getString(PARAM_ENABLE_VIDEO_CACHE, "true"));

        // All four switches are reset to true before the checks, so each updateSp recomputes them
        // from the store alone. Only the exact lowercase "false" disables a switch. When the cache
        // key is absent, its "false" default turns isOpenCache off.
        isOpenSkip = true;
        isOpenCache = true;
        isOpenClick = true;
        isOpenAd = true;

        // 开关
        if (openAdStr.equals("false")) {
            isOpenAd = false;
        }
        if (openClickStr.equals("false")) {
            isOpenClick = false;
        }
        if (openCacheStr.equals("false")) {
            isOpenCache = false;
        }
        if (openSkipStr.equals("false")) {
            isOpenSkip = false;
        }
        // A non-numeric stored value leaves the field at its previous value rather than resetting
        // it to the default. For example, a reportRate of "abc" keeps 100 on the first load, or
        // whatever an earlier load set.
        if (Utils.isNumeric(clickShowTimeStr)) {
            clickShowTime = Integer.parseInt(clickShowTimeStr);
        }
        if (Utils.isNumeric(reportRateStr)) {
            reportRate = Integer.parseInt(reportRateStr);
        }
        if (Utils.isNumeric(frequencyStr)) {
            frequency = Integer.parseInt(frequencyStr);
        }

        // 应用数据
        if (Utils.isNumeric(durationStr)) {
            duration = Integer.parseInt(durationStr);
        }
        if (Utils.isNumeric(expiredTimeStr)) {
            expiredtime = Integer.parseInt(expiredTimeStr);
        }

        // 广告
        if (Utils.isNumeric(totalTimeoutStr)) {
            totaltimeout = Integer.parseInt(totalTimeoutStr);
        }
        if (Utils.isNumeric(platformStr)) {
            platform = Integer.parseInt(platformStr);
        }
        if (Utils.isNumeric(magicNumStr)) {
            magicNum = Integer.parseInt(magicNumStr);
        }

        // 视频缓存
        if (Utils.isNumeric(videoCacheExpiredTimeStr)) {
            videoCacheExpiredTime = Integer.parseInt(videoCacheExpiredTimeStr);
        }
        if (Utils.isNumeric(maxVideoCacheCountStr)) {
            maxVideoCacheCount = Integer.parseInt(maxVideoCacheCountStr);
        }

        // Accepts fractional text such as "0.5", which gives 0.5f. Unparseable text falls back to
        // 1.0f instead of keeping the old value, which differs from the integer fields above.
        try {
            pertimeout = Float.parseFloat(perTimeoutStr);
        } catch (NumberFormatException e) {
            pertimeout = Float.parseFloat(DEFAULT_PERTIMEOUT);
        }

        // The polarity is the reverse of the switches above. fullscreen is false only for the
        // exact string "false", so "FALSE", "1" or any other text makes it true.
        if (mPreferences.getString(PARAM_FULLSCREEN, DEFAULT_FULLSCREEN).equals(DEFAULT_FULLSCREEN)) {
            fullscreen = false;
        } else {
            fullscreen = true;
        }

        // Follows the same rule as fullscreen: any stored value other than the exact "false" marks
        // a test user.
        if (mPreferences.getString(PARAM_TESTUSER, DEFAULT_TESTUSER).equals(DEFAULT_TESTUSER)) {
            testuser = false;
        } else {
            testuser = true;
        }

        feedback = mPreferences.getString(PARAM_FEEDBACK, DEFAULT_FEEDBACK);
        updateUrl = mPreferences.getString(PARAM_UPDATEURL, DEFAULT_UPDATEURL);
        secclick = mPreferences.getString(PARAM_SECCLICK, DEFAULT_SECCLICK);
        version = mPreferences.getString(PARAM_VERSION, DEFAULT_VERSION);// 可能为空

        templateUrl = mPreferences.getString(PARAM_TEMPLATE, DEFAULT_TEMPLATE);

        // 垫片广告域名
        exposureUrl = mPreferences.getString(PARAM_EXPOSURE_URL, DEFAULT_EXPOSURE_URL);
        clickUrl = mPreferences.getString(PARAM_CLICK_URL, DEFAULT_CLICK_URL);
        mindUrl = mPreferences.getString(PARAM_MIND_URL, DEFAULT_MIND_URL);
        lviewUrl = mPreferences.getString(PARAM_LVIEW_URL, DEFAULT_LVIEW_URL);
        picMonitorUrl = mPreferences.getString(PARAM_PIC_MONITOR_URL, DEFAULT_PIC_MONITOR_URL);

        // Falls back to "shd", the same value as the field default, when the key is absent.
        defn = mPreferences.getString(PARAM_SPLASH_DEFN, "shd");
        String splashIntervalStr = mPreferences.getString(PARAM_SPLASH_AD_INTERVAL, DEFAULT_SPLASH_AD_INTERVAL);
        String channelIntervalStr = mPreferences.getString(PARAM_CHANNEL_AD_INTERVAL, DEFAULT_CHANNEL_AD_INTERVAL);
        String monitorIntervalStr = mPreferences.getString(PARAM_MONITOR_INTERVAL, DEFAULT_MONITOR_INTERVAL);
        String wwanTimeoutStr = mPreferences.getString(PARAM_WWAN_TIMEOUT, DEFAULT_WWAN_TIMEOUT);
        String cacheExpiredTimeStr = mPreferences.getString(PARAM_CACHE_EXPIRED_TIME, DEFAULT_CACHE_EXPIRED_TIME);
        String device = mPreferences.getString(PARAM_SPLASH_DEVICE_LEVEL, "21");
        if (Utils.isNumeric(splashIntervalStr)) {
            splashInterval = Integer.parseInt(splashIntervalStr);
        }
        if (Utils.isNumeric(channelIntervalStr)) {
            channelInterval = Integer.parseInt(channelIntervalStr);
        }
        if (Utils.isNumeric(monitorIntervalStr)) {
            monitorInterval = Integer.parseInt(monitorIntervalStr);
        }
        if (Utils.isNumeric(wwanTimeoutStr)) {
            wwanTimeout = Integer.parseInt(wwanTimeoutStr);
        }

        if (Utils.isNumeric(cacheExpiredTimeStr)) {
            cacheExpiredTime = Integer.parseInt(cacheExpiredTimeStr);
        }

        if (Utils.isNumeric(device)) {
            deviceLevel = Integer.parseInt(device);
        }

        // The fallback used when no monitoring range has been stored yet. It yields a map from
        // channel 100101 to the single-item list ["focus"].
        String jsonStr = "{\"100101\":\"focus\"}";
        String monitorChannels = mPreferences.getString(PARAM_MONITOR_RANGE, jsonStr);
        // A fresh map is built each time, so channels dropped from the server configuration
        // disappear. On a JSONException the map keeps whatever entries were parsed before the
        // error.
        reportChannelType = new HashMap<String, ArrayList<String>>();
        try {
            JSONObject jsonObject = new JSONObject(monitorChannels);
            String key = null;
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                key = it.next();
                String value = jsonObject.getString(key);
                // The comma-separated ad types become a mutable list, so "focus,banner" becomes
                // ["focus", "banner"] for that channel.
                String[] adTypes = value.split(",");
                if (adTypes.length > 0) {
                    ArrayList<String> adTypeList = new ArrayList<String>(Arrays.asList(adTypes));
                    reportChannelType.put(key, adTypeList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is false only after a stored controller/ad value of exactly "false" has been
     * loaded by updateSp.
     */
    public boolean isOpenAd() {
        return isOpenAd;
    }

    public boolean isOpenClick() {
        return isOpenClick;
    }

    public boolean isOpenCache() {
        return isOpenCache;
    }

    public boolean isOpenSkip() {
        return isOpenSkip;
    }

    public boolean isFullScreen() {
        return fullscreen;
    }

    public boolean isTestUser() {
        return testuser;
    }

    public int getClickShowTime() {
        return clickShowTime;
    }

    public int getReportRate() {
        return reportRate;
    }

    public int getFrequency() {
        return frequency;
    }

    public boolean getAdaptor() {
        return adaptor;
    }

    public String getAdidUrl() {
        return adidUrl;
    }

    public String getOidUrl() {
        return oidUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getMonitorUrl() {
        return monitorUrl;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public String getFreqUrl() {
        return freqUrl;
    }

    /**
     * Epoch milliseconds of the last successful configuration commit, or 0 if no commit has
     * happened.
     */
    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public long getLastAdPlayTime() {
        return lastAdPlayTime;
    }

    public String getFeedBack() {
        return feedback;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * In seconds. update converts it to milliseconds before comparing it with the elapsed time.
     */
    public int getExpiredTime() {
        return expiredtime;
    }

    public String getVersion() {
        return version;
    }

    public String getSecClick() {
        return secclick;
    }

    /**
     * Parsed as a float in updateSp, unlike the integer totaltimeout.
     */
    public float getPerTimeout() {
        return pertimeout;
    }

    public int getTotalTimeout() {
        return totaltimeout;
    }

    /**
     * 广告模板地址
     */
    public String getTemplateUrl() {
        return templateUrl;
    }

    /**
     * 更新上次广告显示时间
     */
    public void updateLastAdPlayTime() {
        // The in-memory time is set first and then persisted with a synchronous commit. Both
        // copies agree once the call returns.
        lastAdPlayTime = System.currentTimeMillis();
        SharedPreferences.Editor e = mPreferences.edit();
        e.putLong(PARAM_AD_PLAY_TIME, lastAdPlayTime);
        e.commit();
    }

    /**
     * Read straight from the store on every call instead of from a field. It returns "" when no
     * cookie has been saved.
     */
    public String getCookie() {
        return mPreferences.getString(PARAM_COOKIE, "");
    }

    /**
     * Written with a synchronous commit, so the next getCookie on any thread sees the new value.
     */
    public void setCookie(String livepCookie) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString(PARAM_COOKIE, livepCookie);
        e.commit();
    }

    // ----------------------可信检测相关
    public int getMagicNum() {
        return magicNum;
    }

    public int getPlatform() {
        return this.platform;
    }

    public String getClientVer() {
        return clientVer;
    }

    public String getEncryptVer() {
        return encryptVer;
    }

    public String getMmaConfig() {
        return mmaConfig;
    }

    public boolean isUseMma() {
        return isUseMma;
    }

    public boolean isUseDownloaderSDK() {
        return isUseDownloaderSDK;
    }

    // TV端始终允许跨网广告
    public boolean isAllNetworkAd() {
        // On TV the getter itself overwrites the field with true, so this call and every later
        // call return true whatever the stored value. On other apps it returns the value loaded by
        // updateSp.
        if (AdSetting.CURRENT_APP == AdSetting.APP.TV) {
            isAllNetworkAd = true;
        }
        return isAllNetworkAd;
    }

    /**
     * Updates the field and persists it immediately without running updateSp. The new value also
     * survives restarts, because updateSp reads PARAM_VERSION.
     */
    public void setVersion(String version) {
        this.version = version;
        updateSingleRecord(PARAM_VERSION, version);

    }

    public String getSoid() {
        return soid;
    }

    public void setSoid(String soid) {
        this.soid = soid;
        updateSingleRecord(PARAM_SOID, soid);
    }

    /**
     * Writes one key with a synchronous commit. It does not reload the other fields, so callers
     * set the matching field themselves, as setVersion and setSoid do.
     */
    private void updateSingleRecord(String key, String value) {
        SharedPreferences.Editor e = mPreferences.edit();
        e.putString(key, value);
        e.commit();
    }

    public int getCacheExpiredTime() {
        return cacheExpiredTime;
    }

    public int getSplashInterval() {
        return splashInterval;
    }

    public int getChannelInterval() {
        return channelInterval;
    }

    public int getMonitorInterval() {
        return monitorInterval;
    }

    public int getWwanTimeout() {
        return wwanTimeout;
    }

    public String getExceptionUrl() {
        return exceptionUrl;
    }

    public String getMindUrl() {
        return mindUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getExposureUrl() {
        return exposureUrl;
    }

    public String getLviewUrl() {
        return lviewUrl;
    }

    public String getPicMonitorUrl() {
        return picMonitorUrl;
    }

    /**
     * Returns the live map held by this object, not a copy. Each updateSp replaces the field with
     * a new map rather than changing the old one.
     */
    public HashMap<String, ArrayList<String>> getReportChannelType() {
        return reportChannelType;
    }

    // 是否启用视频缓存
    public boolean isEnableVideoCache() {
        return enableVideoCache;
    }

    /**
     * Passed with getMaxVideoCacheCount to AdVideoCache.updateCacheFiles at the end of a
     * background update, but only when the video cache is enabled.
     */
    public int getVideoCacheExpiredTime() {
        return videoCacheExpiredTime;
    }

    public int getMaxVideoCacheCount() {
        return maxVideoCacheCount;
    }

    public String getDefn() {
        return defn;
    }

    public int getDeviceLevel() {
        return deviceLevel;
    }

    /**
     * Equivalent to update(false, false): it respects the expiry interval and relies on the
     * app-level MMA setting.
     */
    public void update() {
        update(false);
    }

    public void update(boolean runImmediately) {
        update(runImmediately, false);
    }

    public void update(boolean runImmediately, final boolean useMma) {
        // MMA runs only when the caller or the app-level configuration asks for it and the
        // server-side usemma flag, checked below, is also on.
        final boolean isAppUseMma = useMma || AppAdConfig.getInstance().isUseMma();
        // Elapsed milliseconds since the last successful update. With expiredtime 7200 and an
        // update 1,000,000 ms ago, 1,000,000 < 7,200,000, so nothing is fetched and only updateMma
        // runs on the calling thread.
        long duration = System.currentTimeMillis() - getLastUpdateTime();
        if (duration < getExpiredTime() * 1000 && !runImmediately) {
            updateMma(isAppUseMma && isUseMma);
        } else {
            // The background task fetches and persists the configuration first, then runs MMA and
            // cache upkeep. That order lets mmaConfig and the video cache limits reflect the
            // freshly stored values.
            final Runnable checker = new Runnable() {
                @Override
                public void run() {
                    // These request parameters are sent as one JSON string together with updateUrl
                    // to InternetService.getXmlConfig.
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("data", Utils.getUserData());
                    map.put("openudid", SystemUtil.getOpenUdid());
                    map.put("chid", AdSetting.CHID);
                    map.put("pf", "pf");
                    map.put("appversion", SystemUtil.getAppVersionCode());
                    map.put("sdktype", AdParam.SDK_TYPE_VIDEO); // 固定为1
                    map.put("get_type", "sdkconfig"); // 区别于get_type=videosdk
                    try {
                        JSONObject json = new JSONObject(map);
                        if (json != null) {
                            // A null document stores nothing and leaves lastUpdateTime unchanged,
                            // so the next update call tries again.
                            Document d = InternetService.getXmlConfig(updateUrl, json.toString());
                            if (d != null) {
                                updateSharedPreferences(d);
                            }
                        }
                    } catch (Throwable e) {
                        AdPing.doExcptionPing(e, "update config");
                    }
                    updateMma(isAppUseMma && isUseMma);

                    // 更新图片缓存
                    ImageCache.updateCacheFiles();

                    // 更新视频缓存
                    if (enableVideoCache) {
                        AdVideoCache.updateCacheFiles(maxVideoCacheCount, videoCacheExpiredTime);
                    }
                }
            };
            // If the thread cannot be created or started, the failure is only reported. There is
            // no retry, and no MMA update happens in that case.
            try {
                Thread updateThread = new Thread(checker);
                updateThread.start();
            } catch (Throwable e) {
                AdPing.doExcptionPing(e, "update mma");
            }
        }
    }

    /**
     * Does nothing unless MMA is requested and a configuration source is present. It initialises
     * the tracker with the app context and then sends both normal and previously failed messages.
     * Any error is reported and swallowed.
     */
    private void updateMma(boolean usemma) {
        if (usemma && !TextUtils.isEmpty(mmaConfig)) {
            try {
                Countly.sharedInstance().init(Utils.CONTEXT, mmaConfig);
                Countly.sharedInstance().sendNormalMessage();
                Countly.sharedInstance().sendFailedMessage();
            } catch (Throwable e) {
                AdPing.doExcptionPing(e, "update mma");
            }
        }
    }

}
