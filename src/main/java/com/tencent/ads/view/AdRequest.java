/*
 * Holds the parameters of one ad request, plus the server's AdResponse and an AdMonitor. The
 * constructor assigns a request id and copies it into the monitor, and initExtra fills defaults
 * that setters may later overwrite. Several setters send their values to the shared AdStore
 * singleton instead of this object: uin, mid, the login cookie and the skey taken from it. setFmt
 * and setPlatform ignore empty input, and setCid turns null into an empty string.
 */
package com.tencent.ads.view;

import android.text.TextUtils;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.service.AdMonitor;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdResponse;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SystemUtil;

import java.util.Map;
import java.util.UUID;

/** 广告请求 */
public class AdRequest {
	/** 播放正常 */
	public static final int PLAY_NORMAL = 1;
	/** 播放缓存 */
	public static final int PLAY_CACHE = 2;
	/** 关闭广告 */
	public static final int PLAY_CLOSE_AD = 3;
	/** 热门视频 */
	public static final int PLAY_HOT_VIDEO = 4;

	// 必须参数
	/** 视频ID */
	private String			vid			= null;

	/** 频道ID */
	private String			cid			= null;
	/** 视频格式 */
	private String			fmt			= null;
	/** 数据类型 */
	private String			dtype		= null;

	/** 播放类型 */
	private int				pu			= 0;
	/** 伪频道ID */
	private String			tpid		= null;

	/**
	 * initExtra does not set this, so it stays 0 until setVideoDura is called.
	 */
	private int				videoDura;										// 视频时长

	private String			platform	= null;

	/** 是否预请求 */
	private boolean			isPreload	= false;
	/** 来源 */
	private String			sdtfrom		= null;

	private int				live		= 0;

	private String			aid			= null;
	private boolean			lviewRequested;
	/** 请求类型 */
	private int				adType;
	/** 播放模式 */
	private int				playMode;
	/** 内部请求ID，用来统计广告上报 */
	private String			requestId	= null;
	private AdResponse		adResponse;
	/**
	 * Created with the request, so getAdMonitor never returns null; it gets the request id in the
	 * constructor and the extra map from setOtherInfoMap.
	 */
	private AdMonitor		adMonitor	= new AdMonitor();

	private String			uin;
	private String			loginCookie	= null;

	private Map<String, String>	otherInfoMap;

	/**
	 * 构造广告请求
	 * 
	 * @param vid
	 */
	public AdRequest(String vid, String cid, int adType) {
		this.vid = vid;
		this.adType = adType;
		// Goes through setCid, so a null cid is stored as an empty string.
		setCid(cid);
		initExtra();
		// If UUID generation throws, the id is built from the current time in milliseconds, the
		// IMEI and a random double joined by underscores, and the exception is reported through
		// AdPing with that id.
		try {
			requestId = UUID.randomUUID().toString();
		} catch (Throwable e) {
			requestId = String.valueOf(System.currentTimeMillis()) + "_" + SystemUtil.getImei() + "_" + String.valueOf(Math.random());
			AdPing.doExcptionPing(e, requestId);
		}
		// Only this value reaches the monitor; a later setRequestId changes the field but not the
		// id held by adMonitor.
		adMonitor.setRequestId(requestId);
	}

	private void initExtra() {
		// DEFAULT_FORMAT is static, so on the TV app this changes the default for every later
		// request and for setFmt's mp4 replacement.
		if (AdSetting.CURRENT_APP == AdSetting.APP.TV)
			DEFAULT_FORMAT = "shd";

		fmt = DEFAULT_FORMAT;
		dtype = "1";
		// 默认pu=-1
		pu = -1;
		live = 0;
		playMode = PLAY_NORMAL;
		platform = AdParam.PLATFORM_VALUE;
		aid = "";
	}

	public String getRequestId() {
		return requestId;
	}

	
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getVid() {
		return vid;
	}

	public String getCid() {
		return cid;
	}

	public String getFmt() {
		return fmt;
	}

	public String getDtype() {
		return dtype;
	}

	public int getAdType() {
		return adType;
	}

	public String getLoginCookie() {
		return loginCookie;
	}

	/**
	 * 设置视频ID
	 * 
	 * @param vid
	 *            参数内容
	 */
	public void setVid(String vid) {
		this.vid = vid;
	}

	/**
	 * 频道ID，null时置为空串
	 */
	public void setCid(String cid) {
		if (cid == null)
			this.cid = "";
		else {
			this.cid = cid;
		}
	}

	/**
	 * 视频格式，空值忽略，mp4换成默认格式
	 */
	public void setFmt(String fmt) {
		if (TextUtils.isEmpty(fmt))
			return;
		// Example: "MP4" becomes "hd", or "shd" once a request has been built on the TV app; null
		// or "" keeps the current value, and any other string is stored unchanged.
		if (fmt.equalsIgnoreCase("mp4"))
			fmt = DEFAULT_FORMAT;
		this.fmt = fmt;
	}

	/**
	 * 数据类型
	 */
	public void setDtype(String dtype) {
		this.dtype = dtype;
	}

	public void setAdType(int adType) {
		this.adType = adType;
	}

	public void setUin(String uin) {
		// Only the shared AdStore receives the uin; this object's uin field is not assigned.
		AdStore.getInstance().setUin(uin);
	}

	/**
	 * 设置登录cookie并从中取出skey
	 * 
	 * @param loginCookie
	 */
	public void setLoginCookie(String loginCookie) {
		this.loginCookie = loginCookie;
		// The cookie is kept here and in AdStore, then parsed so AdStore also receives its skey.
		AdStore.getInstance().setLoginCookie(loginCookie);
		handleLoginCookie(loginCookie);
	}

	/**
	 * 播放类型
	 * 
	 * @param p
	 */
	public void setPu(int p) {
		pu = p;
	}

	public int getPu() {
		return pu;
	}

	public void setLive(int l) {
		live = l;
	}

	public int getLive() {
		return live;
	}

	/**
	 * 播放模式
	 */
	public int getPlayMode() {
		return playMode;
	}

	/**
	 * 播放模式
	 * 
	 * @param l
	 */
	public void setPlayMode(int l) {
		playMode = l;
	}

	/**
	 * 设置手机设备号
	 * 
	 * @param mid
	 *            手机标识码
	 */
	public void setMid(String mid) {
		if (mid != null)
			AdStore.getInstance().setMid(mid);
	}

	/**
	 * 伪频道ID
	 */
	public String getTpid() {
		return tpid;
	}

	/**
	 * 伪频道ID
	 * 
	 * @param tpid
	 */
	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	/**
	 * 伪频道ID
	 * 
	 * @param typeId
	 */
	public void setTypeId(int typeId) {
		// Stores the number as its decimal string, e.g. 5 becomes "5", replacing any value from
		// setTpid.
		tpid = String.valueOf(typeId);
	}

	/**
	 * 视频时长
	 */
	public int getVideoDura() {
		return videoDura;
	}

	/**
	 * 设置视频时长
	 * 
	 * @param duration
	 *            视频时长
	 */
	public void setVideoDura(int duration) {
		videoDura = duration;
	}

	/**
	 * 是否预请求
	 */
	public boolean isPreload() {
		return isPreload;
	}

	/**
	 * 
	 * @param isPreload
	 *            是否预请求, true: 预先请求, false:不是预请求
	 */
	public void setPreload(boolean isPreload) {
		this.isPreload = isPreload;
	}

	public String getSdtfrom() {
		return sdtfrom;
	}

	/**
	 * 来源
	 */
	public void setSdtfrom(String sdtfrom) {
		this.sdtfrom = sdtfrom;
	}

	public String getPlatform() {
		return platform;
	}

	/**
	 * 设置平台，空值忽略
	 */
	public void setPlatform(String platform) {
		// Null or empty input keeps the previous platform, which starts as AdParam.PLATFORM_VALUE.
		if (!TextUtils.isEmpty(platform))
			this.platform = platform;
	}

	private boolean	isAdaptor	= false;

	public boolean isAdaptor() {
		return isAdaptor;
	}

	public void setAdaptor(boolean isAdaptor) {
		this.isAdaptor = isAdaptor;
	}

	/**
	 * 广告id
	 * 
	 * @return
	 */
	public String getAid() {
		return aid;
	}

	/**
	 * 设置广告id
	 */
	public void setAid(String aid) {
		this.aid = aid;
	}

	public boolean isLviewRequested() {
		return lviewRequested;
	}

	public void setLviewRequested(boolean lviewRequested) {
		this.lviewRequested = lviewRequested;
	}

	/**
	 * 获得服务器返回
	 */
	public AdResponse getAdResponse() {
		return adResponse;
	}

	/**
	 * 设置服务器返回
	 */
	public void setAdResponse(AdResponse adResponse) {
		this.adResponse = adResponse;
	}

	/**
	 * 广告监控
	 */
	public AdMonitor getAdMonitor() {
		return adMonitor;
	}

	private static String	DEFAULT_FORMAT	= "hd";

	private void handleLoginCookie(String cookie) {
		// Starts empty, so a null cookie, or one with no matching pair, clears the skey in
		// AdStore.
		String skey = "";
		if (cookie != null) {
			String[] keysStr = cookie.split(";");
			for (String key : keysStr) {
				// Example: "uin=o1; skey=@ab" gives the pieces "uin=o1" and " skey=@ab". The
				// second splits into " skey" and "@ab", so skey becomes "@ab".
				String[] s = key.split("=");
				// Pieces with no "=" or with more than one are skipped. So is "skey=", because
				// split drops the trailing empty value.
				if (s.length == 2) {
					// endsWith also matches names such as "p_skey", and the loop does not stop, so
					// the last matching pair in the cookie wins.
					if (s[0] != null && s[0].endsWith("skey")) {
						skey = s[1];
					}
				}
			}
		}
		AdStore.getInstance().setSkey(skey);
	}

	// ---------
	public Map<String, String> getOtherInfoMap() {
		return otherInfoMap;
	}

	public void setOtherInfoMap(Map<String, String> map) {
		this.otherInfoMap = map;
		adMonitor.setExtraMap(map);
	}

	// ---------
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("AdRequest[");

		b.append("vid=").append(vid);
		b.append(",cid=").append(cid);
		b.append(",fmt=").append(fmt);
		b.append(",dtype=").append(dtype);
		b.append(",adType=").append(adType);
		b.append(",uin=").append(uin);
		// The cookie value is shown as ***, and as null only when no cookie was set.
		b.append(",loginCookie=").append(loginCookie == null ? null : "***");
		b.append(",pu=").append(pu);
		b.append(",live=").append(live);
		b.append(",playMode=").append(playMode);

		b.append("]");
		return b.toString();
	}
}
