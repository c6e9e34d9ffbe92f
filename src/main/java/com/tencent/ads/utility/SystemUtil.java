/*
 * Reads device, network and app attributes through the Android framework, taking the context from
 * Utils.CONTEXT, and getUserMap gathers them into one string map. Many getters store their first
 * result in a static field, so later changes such as a new Wi-Fi network or SIM are not seen
 * unless updateNetworkStatus refreshes them; the connectivity checks are not cached and query
 * ConnectivityManager on each call. Failed lookups mostly fall back to an empty string,
 * "unavailable", false or null rather than throwing.
 */
package com.tencent.ads.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tencent.ads.service.AdStore;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * 系统工具类
 */
public class SystemUtil {

    private static String platform = null;
    private static String macAddress = null;
    private static String wifiName = null;
    private static String routerMacAddress = null;
    private static String imei = null;
    private static String simOperator = null;
    private static String hwmodel = null;
    private static String osversion = null;
    private static String brand = null;
    private static String hwmachine = null;
    private static String resolution = null;
    private static String screenSize = null;
    private static String androidId = null;
    private static String openUdid = null;
	private static String sdkversion = AdSetting.SDK_VERSION;
    private static String packageName;
    /**
     * Pattern 0.0 keeps one decimal with the default half-even rounding, e.g. 5.46 becomes "5.5";
     * the decimal separator follows the default locale.
     */
    private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.0");

    /**
     * wifi是否连接
     */
    public static boolean isWifiConnected() {

        // True only when the Wi-Fi NetworkInfo reports CONNECTED; a missing context, service or
        // info, or any exception, gives false.
        Context context = Utils.CONTEXT;
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo == null) {
                return false;
            }

            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 4g是否连接
     */
    public static boolean is4G() {
        // Delegates to getNetStatus, so true only when Wi-Fi is not connected and the mobile
        // subtype is LTE.
        Context context = Utils.CONTEXT;
        if (context != null) {
            String status = getNetStatus(context);
            return "4g".equals(status);
        }
        return false;
    }

    /**
     * 3g是否连接
     */
    public static boolean is3G() {
        // Checks only that the active network's type is TYPE_MOBILE, with no subtype test, so 2G
        // and LTE connections also return true.
        Context context = Utils.CONTEXT;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetworkAvailable() {
        // Scans every network ConnectivityManager reports, not only the active one, and returns
        // true at the first one that is CONNECTED.
        Context context = Utils.CONTEXT;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * mac地址
     */
    public static String getMac() {

        // Three levels: the in-memory field, then the stored "macAddress" preference, then
        // WifiManager. A non-empty result is upper-cased and stored, so later runs skip the Wi-Fi
        // query. A throwable, e.g. from a null context, leaves "" in memory, which later calls
        // return without retrying; that empty value is not stored.
        if (macAddress != null) {
            return macAddress;
        }

        try {
            macAddress = Utils.getPreference("macAddress", null);
            if (macAddress != null) {
                return macAddress;
            }

            Context context = Utils.CONTEXT;
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macAddress = info.getMacAddress();
                }
            }

            if (!TextUtils.isEmpty(macAddress)) {
                macAddress = macAddress.toUpperCase();
                Utils.putPreference("macAddress", macAddress);
            }
        } catch (Throwable e) {
            macAddress = "";
        }

        return macAddress;
    }

    /**
     * Refreshes once while unset; if the refresh finds nothing, "" is kept and later calls stop
     * refreshing. Shares the class lock with updateNetworkStatus.
     */
    public static synchronized String getWifiName() {
        if (wifiName == null) {
            updateNetworkStatus();
        }
        if (wifiName == null) {
            wifiName = "";
        }
        return wifiName;
    }

    /**
     * Same pattern as getWifiName; one refresh fills both fields, so whichever getter runs first
     * also fills the other.
     */
    public static synchronized String getRouterMacAddress() {
        if (routerMacAddress == null) {
            updateNetworkStatus();
        }
        if (routerMacAddress == null) {
            routerMacAddress = "";
        }
        return routerMacAddress;
    }

    /**
     * Reads the SSID and BSSID of the current Wi-Fi connection. A quoted SSID such as "Office"
     * loses its surrounding quotes, and a non-empty BSSID is upper-cased. Exceptions are printed
     * and leave earlier values in place.
     */
    public static synchronized void updateNetworkStatus() {
        Context context = Utils.CONTEXT;

        WifiInfo info = null;

        try {
            if (context != null) {
                WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    info = wifi.getConnectionInfo();
                    if (info != null) {
                        wifiName = info.getSSID();
                        if (wifiName.startsWith("\"") && wifiName.endsWith("\"")) {
                            wifiName = wifiName.substring(1, wifiName.length() - 1);
                        }

                        routerMacAddress = info.getBSSID();
                        if (!TextUtils.isEmpty(routerMacAddress)) {
                            routerMacAddress = routerMacAddress.toUpperCase();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static String getSystemTimestamp() {
        // Current time in whole seconds, e.g. 12,345 ms gives "12".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        return timestamp;
    }

    public static String getPf() {
        // Recomputed on every call from AdSetting.CURRENT_APP: "atv" for the TV app, otherwise
        // "aphone".
        platform = "aphone";
        if (AdSetting.CURRENT_APP == AdSetting.APP.TV) {
            platform = "atv";
        }
        return platform;
    }

    public static String getHwModel() {
        if (hwmodel == null) {
            hwmodel = Build.DEVICE;
        }

        return hwmodel;
    }

    public static String getOsVersion() {
        if (osversion == null) {
            osversion = "Android " + Build.VERSION.RELEASE;
        }
        return osversion;
    }

    public static String getBrand() {
        if (brand == null) {
            brand = Build.BRAND;
        }
        return brand;
    }

    public static String getModel(){
        return Build.MODEL;
    }
    
	/**
	 * Returns the device model, not the platform code that getPf returns.
	 */
	public static String getPlatform() {
		return getModel();
	}

    /**
     * Same value as getModel, but kept after the first call.
     */
    public static String getHwMachine() {
        if (hwmachine == null) {
            hwmachine = Build.MODEL;
        }

        return hwmachine;
    }

    /**
     * 获取当前网络状态
     */
    public static String getNetStatus() {
        Context context = Utils.CONTEXT;
        return getNetStatus(context);
    }

    /**
     * 获取当前网络状态
     */
    public static String getNetStatus(Context context) {
        // Connected Wi-Fi takes precedence. Otherwise, for a mobile network that is connected or
        // connecting, the subtype maps as UNKNOWN → "wwan", GPRS, EDGE, CDMA, 1xRTT or IDEN →
        // "2g", LTE → "4g", anything else → "3g". No context, no service, no mobile connection or
        // an exception leaves "unavailable".
        String netType = "unavailable";
        if (context != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                if (cm == null) {
                    return netType;
                }

                NetworkInfo networkInfo = cm
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    netType = "wifi";
                } else {
                    NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (mobileNetInfo != null
                            && (mobileNetInfo.isConnected() || mobileNetInfo
                                    .isConnectedOrConnecting())) {
                        switch (mobileNetInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                                netType = "wwan";
                                break;
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                            case TelephonyManager.NETWORK_TYPE_IDEN:
                                netType = "2g";
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE: // LTE=13
                                netType = "4g";
                                break; // 4G网络
                            // Reached by any subtype not listed above.
                            default:
                                // 3G网络
                                netType = "3g";
                        }
                    }
                }
            } catch (Exception e) {
                // 异常
                netType = "unavailable";
            }
        }
        return netType;
    }

    public static String getAppName() {
        return getAppNameLabel() + " " + getAppVersionName();
    }

    /**
     * Package name and version name joined by an underscore, e.g. com.example.app_2.1.0; the
     * underscore stays even when either part is empty.
     */
    public static String getApkName() {
        return getPackageName() + "_" + getAppVersionName();
    }

    public static String getAppNameLabel() {
        // Fixed default label returned when the context is null or the label lookup throws.
        String name = "\u817e\u8baf\u89c6\u9891";
        try {
            Context context = Utils.CONTEXT;
            String pkgName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
            name = pm.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
        }

        return name;
    }

    public static String getPackageName() {
        // Kept after the first call; with no context at that point, "" is kept instead, and a
        // context set later is not consulted.
        if (packageName == null) {
            try {
                Context context = Utils.CONTEXT;
                if (context != null) {
                    packageName = context.getPackageName();
                }
            } catch (Throwable e) {
            }
        }
        if (packageName == null) {
            packageName = "";
        }
        return packageName;
    }

    /**
     * app版本号
     */
    public static String getAppVersionName() {
        // Not cached; any exception, including one from a null context, returns "".
        String versionName = "";
        try {
            Context context = Utils.CONTEXT;
            PackageManager pm = context.getPackageManager();
            String pkgName = context.getPackageName();

            PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
            versionName = pkgInfo.versionName;
        } catch (Exception e) {

        }

        return versionName;
    }

    public static String getAppVersionCode() {
        return AdSetting.APP_VERSION_CODE;
    }

    /**
     * imei号
     */
    public synchronized static String getImei() {

        // Resolved once: the device id, or "" when the service is missing, the id is null, or the
        // call throws, e.g. without phone-state permission. The empty result is kept as well and
        // not retried.
        try {
            if (imei == null) {
                Context context = Utils.CONTEXT;
                TelephonyManager tm = (TelephonyManager)context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                String device = null;
                if (tm != null) {
                    device = tm.getDeviceId();
                }
                if (device != null) {
                    imei = device;
                } else {
                    imei = "";
                }
            }
        } catch (Throwable e) {
            imei = "";
        }

        return imei;
    }
    
	/**
	 * 获取device
	 */
	public final static String getDevice() {
		return String.valueOf(AdStore.getInstance().getDevice());
	}

    /**
     * 運營商id
     */
    public synchronized static String getSimOperator() {
        // With airplane mode on, the operator is not read and "" is kept for the rest of the
        // process. Otherwise the code is read only when the SIM state is READY, and any other
        // outcome also keeps "".
        if (simOperator == null) {
            try {
                Context context = Utils.CONTEXT;
                int isAirplaneMode = Settings.System
                        .getInt(context.getContentResolver(),
                                Settings.System.AIRPLANE_MODE_ON, 0);
                if (isAirplaneMode == 1) {
                    // 飞行模式
                } else {
                    TelephonyManager tm = (TelephonyManager)context
                            .getSystemService(Context.TELEPHONY_SERVICE);
                    if (tm != null
                            && tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        simOperator = tm.getSimOperator();
                    }
                }
            } catch (Exception e) {
            }
            if (simOperator == null) {
                simOperator = "";
            }
        }

        return simOperator;
    }

    public static String getResolution() {
        if (resolution == null) {

            // Built once from Utils.sWidth and sHeight, e.g. 1080 and 1920 give "1080x1920";
            // whatever values they hold at the first call are kept.
            resolution = Utils.sWidth + "x" + Utils.sHeight;

        }

        return resolution;
    }

    public static String getScreenSize() {

        // Diagonal from pixels divided by the per-axis density values, e.g. 1080/440 ≈ 2.45 and
        // 1920/440 ≈ 4.36 give √(2.45² + 4.36²) ≈ 5.0. Computed only while Utils.sDpi is non-zero;
        // until then it stays null and is retried on the next call.
        if (screenSize == null) {

            if (Utils.sDpi != 0) {
                float w = (Utils.sWidth * 1.0f) / Utils.sXDpi;
                float h = (Utils.sHeight * 1.0f) / Utils.syDpi;
                double size = Math.sqrt(w * w + h * h);
                screenSize = DECIMAL_FORMAT.format(size);
            }
        }

        return screenSize;
    }

    public static String getSdkVersion() {
        return sdkversion;
    }

    public static String getAndroidId() {
        // Accepts only IDs longer than 14 characters that differ from the one fixed value below;
        // otherwise the field stays null, so the lookup repeats on each call and null is returned.
        if (androidId == null) {
            try {
                String aid = Settings.Secure.getString(Utils.CONTEXT
                        .getContentResolver(), Settings.Secure.ANDROID_ID);
                if (aid != null && aid.length() > 14) {
                    if (!aid.equals("9774d56d682e549c")) {
                        androidId = aid;
                    }
                }
            } catch (Exception e) {
            }

        }
        return androidId;
    }

    public static String getOpenUdid() {
        try {
            // Syncs OpenUDID with the context before reading; a null result or a throwable leaves
            // the field null, so the next call tries again.
            if (openUdid == null) {
                OpenUDID.syncContext();
                openUdid = OpenUDID.getOpenUDIDInContext();

            }

        } catch (Throwable e) {
        }

        return openUdid;

    }

    /**
     * 用户信息map
     */
    public static HashMap<String, String> getUserMap() {
        // Builds a new map on each call. The timestamp and net status are read live, and most
        // other entries come from the cached getters above. Entries are put even when their value
        // is null, e.g. androidid or screenSize before they resolve.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("openudid", getOpenUdid());
        data.put("macaddress", getMac());
        data.put("wifiName", getWifiName());
        data.put("routerMacAddress", getRouterMacAddress());
        data.put("hwmodel", getHwModel());
        data.put("hwmachine", getHwMachine());
        data.put("timestamp", getSystemTimestamp());
        data.put("osversion", getOsVersion());
        data.put("netstatus", getNetStatus());
        data.put("appname", getAppName());
        data.put("imei", getImei());
        data.put("mobileNetworkCode", getSimOperator());
        data.put("brands", getBrand());
        data.put("resolution", getResolution());
        data.put("screenSize", getScreenSize());
        data.put("sdkversion", getSdkVersion());
        data.put("androidid", getAndroidId());
        data.put("mid", AdStore.getInstance().getMid());
        data.put("qq", AdStore.getInstance().getUin());
        data.put("chid", AdSetting.CHID);
        data.put("pf", getPf());
        data.put("appversion", getAppVersionCode());

        String id = AdStore.getInstance().getCurrentReqId();
        // requestid is added only when AdStore has a non-empty current request id; otherwise the
        // key is absent rather than empty.
        if (!TextUtils.isEmpty(id)) {
            data.put("requestid", id);
        }

        return data;
    }
}
