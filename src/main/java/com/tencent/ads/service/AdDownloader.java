package com.tencent.ads.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.DownloadItem;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.view.AdView;

import java.util.HashMap;

public class AdDownloader {
    private static final String TAG = "AdDownloader";
    
    // for debug
    private static boolean testAdDownloader = false;
    /**
     * Static, so it applies to every instance; the constructor and each setter read it to decide
     * whether mbundle is built and updated.
     */
    private static boolean isUseDownloaderSDK = false;
    
    public static enum DownloadWith {
    	H5, APK 
    }
    
    public static enum AppAndDownloaderStatus {
    	AppReady, AppNotReady, AppNotReadyDownloaderNotReady, AppNotReadyDownloaderReady
    }
    
    // downloader enter info 
    private static final String QQDOWNLOADER = "com.tencent.android.qqdownloader";
    private static final int QQDOWNLOADER_VERSION = 1060000;
    private static final String headQQDownloader_H5 = "http://app.qq.com/";
    private static final String headQQDownloader_APK = "tmast://appdetails?";
    
    // downloader entry parameters
    // *** H5 parameters *** 
    private static final String rootvia_NameH5="rootvia";
    private static final String id_NameH5="detail";
    private String rootvia_ValueH5;
    private String id_ValueH5;
    
    private static final String autodownload_NameH5 = "autodownload";
    private boolean autoDownload;
    // *** parameters end ***
    
    // *** APK parameters ***
    private static final String hostpname_NameAPK = "hostpname";
    private String hostpname_ValueAPK;
    
    private static final String hostversioncode_NameAPK = "hostversioncode";
    private int hostversioncode_ValueAPK;
    
    private static final String pname_NameAPK = "pname";
    private String pname;
    
    private static final String versioncode_NameAPK = "versioncode";
    private int versioncode;
    
    private static final String oplist_NameAPK = "oplist";
    private boolean autoInstall;
    
    private static final String via_NameAPK = "via";
    private String via;
    
    private static final String channelid_NameAPK = "channelid";
    private String channelid;
    // *** parameters end ***
    
    // other parameters
    private String taskAppID;  // taskID of app store
    private String sngAppID;   // ID of SNG
    /**
     * Always null; getNonNullString turns it into "" wherever it is passed for rootvia or via.
     */
    private final static String VALUE_VIA=null;
    private int curversioncode = -2;
    /**
     * Only checkAppAndDownloaderStatus changes it, and only to false, once a recent enough
     * downloader is found.
     */
    private boolean needNewDownloaderVersion = true; // if need new downloader version
    
    // maps
    private HashMap<String,Object> h5Map;
    private HashMap<String,Object> apkMap;
	private Bundle mbundle; // info in Bundle style, used to send to assistant SDK
    
    public AdDownloader() {
    	// Empty package and channel, versionCode -1 and both flags off.
    	this("",-1,"",false,false);
    }
    
    public AdDownloader(DownloadItem downloadItem) {
    	this(downloadItem.getPname(),
    			downloadItem.getVersionCode(),
    			downloadItem.getChannelId(),
    			downloadItem.isAutoDownload(),
    			downloadItem.isAutoInstall());
    }
    
    public AdDownloader(String packageName, int versionCode, String channelId, boolean autoDownloadFlag, boolean autoInstallFlag) {
    	// rootvia and via start as "" and the H5 path segment is the literal "detail".
    	this( VALUE_VIA, id_NameH5, packageName, versionCode, channelId, VALUE_VIA, autoDownloadFlag, autoInstallFlag);
    }
    
    public AdDownloader(String rootvia, String id,
            String packageName, int versionCode, String channelId, String via, 
            boolean autoDownloadFlag, boolean autoInstallFlag) {
    	// When the static debug flag is set, the package, version, channel and flags passed in are
    	// ignored and fixed test values are used.
    	if (!testAdDownloader) {
	    	//H5
	    	this.rootvia_ValueH5 = getNonNullString(rootvia);
	    	this.id_ValueH5 = getNonNullString(id);//default is "detail"
	    	//APK
	    	this.pname = getNonNullString(packageName);
	    	this.versioncode = versionCode;
	    	this.channelid = getNonNullString(channelId);
	    	this.via = getNonNullString(via);
	    	this.autoDownload = autoDownloadFlag;
	    	this.autoInstall = autoInstallFlag;
    	} else {
    		//H5
	    	this.rootvia_ValueH5 = getNonNullString(rootvia);
	    	this.id_ValueH5 = getNonNullString(id);//default is "detail"
	    	//APK
	    	this.pname = "com.tencent.weishi";
	    	this.versioncode = 50;
	    	this.channelid = "";
	    	this.via = getNonNullString(via);
	    	this.autoDownload = false;
	    	this.autoInstall = false;
    	}
    	this.taskAppID = "";
    	this.sngAppID = "";
    	// The bundle is built here only if the SDK flag is already on; otherwise the first setter
    	// that sees the flag on builds it.
    	if (isUseDownloaderSDK) {
    		updateBundle();
    	}
    }
    
    /**
     * Writes every field into mbundle under key names supplied by TMAssistantBase; a negative
     * versioncode is sent as 0, so the default -1 becomes 0.
     */
    private void updateBundle() {
    	if (mbundle == null) mbundle = new Bundle();
    	// required
    	mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.PackageName), pname);
    	if (versioncode < 0) {
    		mbundle.putInt(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.VersionCode), 0);
    	} else {
    		mbundle.putInt(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.VersionCode), versioncode);
    	}
    	// optional
    	mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.ChannelID), channelid);
    	mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.Via), via);
    	mbundle.putBoolean(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.AutoDownload), autoDownload);
    	mbundle.putBoolean(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.AutoInstall), autoInstall);
    	mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.TaskAppID), taskAppID);
    	mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.SNGAppID), sngAppID);
    }
    
    /**
     * Must run before getJumpUrl, which iterates h5Map or apkMap and throws NullPointerException
     * while they are null. Calling it again rebuilds both maps from the current fields.
     */
    public void init(Context context) {
    	initCurrentInfo(context);
    	initMap();
    }
    /**
     * oplist follows the two flags: autoDownload off gives "", autoDownload on with autoInstall
     * off gives "1", and both on give "1;2". The H5 map carries only rootvia and autodownload ("0"
     * or "1").
     */
    private void initMap() {
    	h5Map = new HashMap<String, Object>();
    	h5Map.put(rootvia_NameH5, rootvia_ValueH5);
    	apkMap = new HashMap<String, Object>();
    	apkMap.put(hostpname_NameAPK, hostpname_ValueAPK);
    	apkMap.put(hostversioncode_NameAPK, hostversioncode_ValueAPK);
    	apkMap.put(pname_NameAPK, pname);
    	if (versioncode < 0) {
    		apkMap.put(versioncode_NameAPK, 0);
    	} else {
    		apkMap.put(versioncode_NameAPK, versioncode);
    	}
    	if (!autoDownload) {
    		apkMap.put(oplist_NameAPK, "");
    		h5Map.put(autodownload_NameH5, "0");
    	} else {
    		h5Map.put(autodownload_NameH5, "1");
	    	if (!autoInstall) {
	    		apkMap.put(oplist_NameAPK, "1");
	    	} else {
	    		apkMap.put(oplist_NameAPK, "1;2");
	    	}
    	}
    	apkMap.put(via_NameAPK, via);
    	apkMap.put(channelid_NameAPK, channelid);
    }
    /**
     * Sets the host package to "" and the host version to -1; the context is not read.
     */
    private void initCurrentInfo(Context context) {
    	try {
    			hostpname_ValueAPK = "";
    			hostversioncode_ValueAPK = -1;
    	} catch (Exception e) {
    		SLog.v(TAG, e.toString());
    	}
    }
    
    /**
     * Sets whether the assistant SDK bundle is kept up to date.
     * @param isUseDownloaderSDK
     */
    public static void setUseDownloaderSDK(boolean isUseDownloaderSDK) {
    	AdDownloader.isUseDownloaderSDK = isUseDownloaderSDK;
    }
    
    public static boolean getUseDownloaderSDK() {
    	return isUseDownloaderSDK;
    }
    
    public String getPname() {
		return pname;
	}
	public void setPname(String pname) {
		this.pname = getNonNullString(pname);
		if (apkMap!= null)
			apkMap.put(pname_NameAPK, this.pname);
		if (isUseDownloaderSDK) {
			// If the SDK flag was turned on after construction, the whole bundle is built first
			// from the current fields, which already hold the new value.
			if (mbundle == null) updateBundle();
			mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.PackageName), this.pname);
		}
	}
	public int getVersionCode() {
		return versioncode;
	}
	public void setVersionCode(int versioncode) {
		this.versioncode = versioncode;
		int vercode;
    	// The raw value stays in the field, so checkAppAndDownloaderStatus compares against it,
    	// but the map and bundle get negatives as 0; for example, -1 is sent as 0.
    	if (this.versioncode < 0) {
    		vercode = 0;
    	} else {
    		vercode = this.versioncode;
    	}
		if (apkMap != null) apkMap.put(versioncode_NameAPK, vercode);
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putInt(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.VersionCode), vercode);
		}
	}
	public String getChannelId() {
		return channelid;
	}
	public void setChannelId(String channelid) {
		this.channelid = getNonNullString(channelid);
		if (apkMap != null) apkMap.put(channelid_NameAPK, this.channelid);
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			// An empty channel leaves the bundle's earlier channel entry in place, while apkMap is
			// overwritten every time.
			if (!TextUtils.isEmpty(this.channelid)) {
				mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.ChannelID), this.channelid);
			}
		}
	}
	public boolean isAutoDownload() {
		return autoDownload;
	}
	public void setAutoDownload(boolean autoDownload) {
		this.autoDownload = autoDownload;
		if (h5Map != null) {
	    	if (!this.autoDownload) {
	    		h5Map.put(autodownload_NameH5, "0");
	    	} else {
	    		h5Map.put(autodownload_NameH5, "1");
	    	}
		}
		// Turning autoDownload off clears oplist; turning it on leaves oplist as it was until
		// setAutoInstall or init() rewrites it.
		if (apkMap != null) {
			if (!this.autoDownload) {
	    		apkMap.put(oplist_NameAPK, "");
	    	}
		}
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putBoolean(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.AutoDownload), this.autoDownload);
		}
	}
	public boolean isAutoInstall() {
		return autoInstall;
	}
	public void setAutoInstall(boolean autoInstall) {
		this.autoInstall = autoInstall;
		// oplist changes here only while autoDownload is on; with it off the flag is just stored
		// and init() applies it later.
		if (apkMap != null && autoDownload) {
			if (!this.autoInstall) {
	    		apkMap.put(oplist_NameAPK, "1");
	    	} else {
	    		apkMap.put(oplist_NameAPK, "1;2");
	    	}
		}
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putBoolean(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.AutoInstall), this.autoInstall);
		}
	}
	public String getTaskAppID() {
		return taskAppID;
	}

	public void setAppID(String taskAppID) {
		this.taskAppID = getNonNullString(taskAppID);
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.TaskAppID), this.taskAppID);
		}
	}
	public String getSngAppID() {
		return sngAppID;
	}
	
	public void setSngAppID(String sngAppID) {
		// Unlike the other string setters, the value is stored as given, without getNonNullString.
		this.sngAppID = sngAppID;
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.SNGAppID), this.sngAppID);
		}
	}
	
	public String getVia() {
		return via;
	}

	/***
	 * Appends the ad type and the oid, soid, target and loc values found in the url
	 * to via, e.g. via + "WZ.oid-xxx.target-yyy".
	 * Underscores in values are replaced by '#'.
	 */
	public void setVia(int adType, String url) {
		String adurl = getNonNullString(url);
		// 1. type
		// This appends to the current via instead of replacing it, so a second call extends the
		// string again. For an unknown adType, getAdType returns "" and via gets a leading ".".
		this.via = this.via + getAdType(adType)+".";
		// 2. oid,soid,target,loc
		HashMap<String, String> resultMap = parseValueFromUrl(adurl, "=", "&", "oid", "soid", "target", "loc");
        // Trace: with via "" and url "x?oid=1_2&loc=3", resultMap holds oid "1#2", loc "3", soid
        // "" and target ""; every key is appended, empty ones as "soid-.", in HashMap order, which
        // is unspecified. The trailing "." is then dropped and rootvia is overwritten with the
        // whole via.
        if (resultMap != null) {
        	for (HashMap.Entry<String, String> entry : resultMap.entrySet()) {
        		this.via = this.via+entry.getKey()+"-"+entry.getValue()+".";
        	}
        }
		//remove "." in the end
		this.via = removeLastCharInString(this.via);
		//update H5,APK
		this.rootvia_ValueH5 = this.via;
		if (h5Map != null) h5Map.put(rootvia_NameH5, this.rootvia_ValueH5);
		if (apkMap != null) apkMap.put(via_NameAPK, this.via);
		if (isUseDownloaderSDK) {
			if (mbundle == null) updateBundle();
			mbundle.putString(TMAssistantBase.getInstance().getConstValue(TMAssistantBase.Via), this.via);
		}
   }

	/***
	 * @return mbundle for the assistant SDK
	 */
	public Bundle getBundle() {
		return mbundle;
	}

	
	/**
	 * if current app is installed, return versionCode;
	 * if not, return -1;
	 * if not checked yet, return -2
	 * @return
	 */
	public int getCurVersionCode() {
		return curversioncode;
	}
	public boolean isNeedNewDownloaderVersion() {
		return needNewDownloaderVersion;
	}
	/*
	 * get apk/h5 href link
	 */
	public String getJumpUrl(DownloadWith downloadVia) {
		// Each map entry becomes key=value& and the final & is removed; entry order follows
		// HashMap iteration. The H5 link is the H5 head, id_ValueH5, "/", pname and "?" followed
		// by the pairs, while the APK link is the tmast head followed directly by the pairs.
		String str = "";
		if (downloadVia.equals(DownloadWith.H5)) {
			str +=headQQDownloader_H5+id_ValueH5+"/"+pname+"?";
			for (HashMap.Entry<String, Object> entry : h5Map.entrySet()) {
				 str += entry.getKey()+"="+entry.getValue()+"&";
			}
			str = removeLastCharInString(str);
			return str;
		} else if (downloadVia.equals(DownloadWith.APK)) {
			str +=headQQDownloader_APK;
			for (HashMap.Entry<String, Object> entry : apkMap.entrySet()) {
				str += entry.getKey()+"="+entry.getValue()+"&";
			}
			str = removeLastCharInString(str);
			return str;
		}
		return str;
	}

	/**
	 * check App/downloader Status:
	 * 		AppReady: installed app is recent enough
     *		AppNotReady: app not ready and the assistant SDK is used
     *      AppNotReadyDownloaderReady / AppNotReadyDownloaderNotReady: whether a recent enough downloader is installed
	 */
	public AppAndDownloaderStatus checkAppAndDownloaderStatus(Context context) {
		// Both lookups rely on PackageManager.getPackageInfo throwing NameNotFoundException for a
		// package that is not installed. AppReady needs the app found, a non-zero target
		// versioncode and an installed version at least that high: with the default target -1 any
		// installed version qualifies, and a target of 0 never does.
		boolean isAppFound=false;
    	try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pname, 0);
    		SLog.v(TAG, "packageName: "+packageInfo.packageName+", versionCode: "+packageInfo.versionCode);
    		isAppFound=true;
    		// Recorded even when the installed version is too old, so getCurVersionCode reports it
    		// after a non-ready result.
    		curversioncode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SLog.v(TAG, e.toString());
		}
		//ready to show detail page
		if (isAppFound && ((versioncode != 0) && (curversioncode >= versioncode)))
			return AppAndDownloaderStatus.AppReady;
		
		//not installed 
		if (!isAppFound) curversioncode = -1;
		
		//not ready, if use SDK to download , skip downloader checking
		if (isUseDownloaderSDK) return AppAndDownloaderStatus.AppNotReady;
		
		//not ready, check downloader 
		boolean isQQDownloader=false;
		// The downloader is ready only when it is installed with versionCode at least
		// QQDOWNLOADER_VERSION; if it is missing, qqverCode stays -1 and the result is
		// AppNotReadyDownloaderNotReady.
		int qqverCode=-1;
    	try {
    		PackageInfo packageInfo = context.getPackageManager().getPackageInfo(QQDOWNLOADER, 0);
    		SLog.v(TAG, "packageName: "+packageInfo.packageName+", versionCode: "+packageInfo.versionCode);
    		isQQDownloader=true;
    		qqverCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			SLog.v(TAG, e.toString());
		}
		if (isQQDownloader && (qqverCode >= QQDOWNLOADER_VERSION)) {
			needNewDownloaderVersion = false;
			return AppAndDownloaderStatus.AppNotReadyDownloaderReady;
		}
		return AppAndDownloaderStatus.AppNotReadyDownloaderNotReady;
	}

    /**
     * Runs on the thread DownloadViaSDK creates: it initialises TMAssistantBase with the context,
     * passes it the bundle and logs the detail-page path when start returns true and the h5-page
     * path when it returns false.
     */
    public static class DownloadAppRunnable implements Runnable {
    	Bundle mBundle;
    	Context mContext;
    	public DownloadAppRunnable(Bundle bundle, Context context) {
    		this.mBundle = bundle;
    		this.mContext = context;
    	}
		
    	@Override
		public void run() {
    		// Gives the worker thread a message queue, which Android requires before a Handler is
    		// created on that thread; Looper.prepare throws if the thread already has one, and
    		// each DownloadViaSDK call uses a fresh Thread.
    		Looper.prepare();
    		TMAssistantBase.getInstance().init(mContext);
    		boolean callResult = TMAssistantBase.getInstance().start(mBundle);
    		
    		if ( callResult ) {
    			SLog.v(TAG, "call qqdownloader detail page");
    		} else {
    			SLog.v(TAG, "call qqdownloader h5 page");
    		}
		}
	}
    
    /**
     * Returns at once; the result of start is only logged, never returned to the caller.
     */
    public static void DownloadViaSDK(Bundle bundle, Context context) {
    	 DownloadAppRunnable itemDownloadRunnable = new DownloadAppRunnable(bundle,context);
         Thread itemDownloadThread = new Thread(itemDownloadRunnable);        
         itemDownloadThread.start();
    }
    
    /**
     * for log
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	builder.append("AdDownloader object[");
    	builder.append("packageName=");
    	builder.append(this.pname);
    	builder.append(",");
    	builder.append("versionCode=");
    	builder.append(this.versioncode);
    	builder.append(",");
    	builder.append("channelId=");
    	builder.append(this.channelid);
    	builder.append(",");
    	builder.append("rootvia=");
    	builder.append(this.rootvia_ValueH5);
    	builder.append(",");
    	builder.append("via=");
    	builder.append(this.via);
    	builder.append(",");
    	builder.append("autoDownload=");
    	builder.append(this.autoDownload);
    	builder.append(",");
    	builder.append("autoInstall=");
    	builder.append(this.autoInstall);
    	builder.append(",");
    	builder.append("currentVersionCode=");
    	builder.append(this.curversioncode);
    	builder.append(",");
    	builder.append("taskAppID=");
    	builder.append(this.taskAppID);
    	builder.append(",");
    	builder.append("sngAppID=");
    	builder.append(this.sngAppID);
    	builder.append("]");
    	return builder.toString();
    }
    
    
    /**
     * util function
     */
    public static String getNonNullString(String str) {
        return (str == null) ? "" : str;
    }
    
    /**
     * Drops exactly one trailing character whatever it is; the callers here pass strings they
     * ended with "." or "&". null or "" give "".
     */
    public static String removeLastCharInString(String str) {
    	if (str == null || str.equals("")) return "";
    	return str.substring(0, str.length()-1);
    }
    
    /**
     * Only the three ad view types listed map to a name; any other value gives "".
     */
    public static String getAdType(int adtype) {
    	String adtypeName = "";
    	switch(adtype) {
	    	case AdView.TYPE_LOADING:
	    		adtypeName =  AdParam.AD_TYPE_LOADING_VALUE;
	    		break;
	    	case AdView.TYPE_PAUSE:
	    		adtypeName =  AdParam.AD_TYPE_PAUSE_VALUE;
	    		break;
	    	case AdView.TYPE_POSTROLL:
	    		adtypeName =  AdParam.AD_TYPE_POSTROLL_VALUE;
	    		break;
	    	default:
	    		break;
    	}
    	return adtypeName;
    }
    
    /**
     * parse the value of each key in keyOrigin
	 * 	e.g. oid=aaaaaaaaaa&target=bbbbbbbb gives oid -> aaaaaaaaaa, target -> bbbbbbbb
	 * @param urlOrigin -> the url to parse
	 * @param connector -> = (means 'oid=aaaaaaaa', 'oid' is key, 'aaaaaa' is value)
	 * @param separator -> &
	 * @param keyOrigin 
	 * @return map of key to value ("" if not found), or null if connector, separator or url is missing
	 */
	public static HashMap<String, String> parseValueFromUrl(String urlOrigin, String connector, String separator, String... keyOrigin ) {
    	String con = getNonNullString(connector);
    	String sep = getNonNullString(separator);
    	// A null or empty connector or separator, or a null url, returns null rather than an empty
    	// map.
    	if (con.equals("") || sep.equals("") || urlOrigin == null) return null;
    	String url = getNonNullString(urlOrigin);
    	HashMap<String, String> parseMap = new HashMap<String, String>();
        for (String keyItem : keyOrigin) {
        	String key = getNonNullString(keyItem);
        	if (key.equals("")) continue;
        	// An empty url, or a key that never matches, maps to "" rather than being left out, so
        	// the result holds one entry for each distinct non-empty key; a repeated key
        	// overwrites its own entry.
        	if (!url.equals("")) {
	        	//parse value with title
	            int startIndexS = url.indexOf(key+con);
	            // the key must start the url or follow '?' or the separator, so "oid" skips "soid="
	            while (startIndexS > 0 && url.charAt(startIndexS - 1) != '?'
	                    && !url.startsWith(sep, startIndexS - sep.length())) {
	                // Trace: for url "a?soid=5&oid=7" and key "oid", the first match is inside
	                // "soid=" at index 3, preceded by 's', so the search resumes and finds index
	                // 9, preceded by '&'. A match at index 0 is accepted without this check.
	                startIndexS = url.indexOf(key+con, startIndexS + 1);
	            }
	            if (startIndexS != -1) {
	            	// The value runs from after key and connector to the first separator, giving
	            	// "7" in the trace above; with no later separator it runs to the end of the
	            	// url.
	            	String value = url.substring(startIndexS+key.length()+con.length());
	            	//parse value from value with title
	                int endIndexS = value.indexOf(sep);
		            if (endIndexS != -1) {
		            	value = value.substring(0, endIndexS);
		            }
		            value = value.replace('_', '#');
		            parseMap.put(key, value);
	            } else {
	            	parseMap.put(key, "");
	            }
        	} else {
        		parseMap.put(key, "");
        	}
        }
        return parseMap;
    }
	
}
