/*
 * Process-wide holder for session values shared across the ad code: login values, device type, the
 * intercept list with its white/black flag, the current request id, mid and login cookie. It also
 * holds an isOS flag, which AppConfigController reads to skip counting plays, and the single
 * preloaded ad that preLoadAd writes.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.LoadAdItem;
import com.tencent.ads.view.AdRequest;

import java.util.List;

public class AdStore {

	private static AdStore mAdStore = null;

	private String uin = "";
	private String skey = "";
	/**
	 * Static, so its value is shared apart from the instance; defaults to 1.
	 */
	private static int device = 1;
	private List<String> mInterceptList;
	private boolean isWhiteList;

	private String currentReqId;

	/**
	 * Only one preloaded item is kept; each setPreLoadAd replaces the last, whether it holds a
	 * response or an error.
	 */
	private LoadAdItem loadAdItem = null;

	private boolean isOS;
	private String mid = "";

	private String loginCookie;

	private AdStore() {
	}

	public static synchronized AdStore getInstance() {
		if (mAdStore == null) {
			mAdStore = new AdStore();
		}
		return mAdStore;
	}

	public void setCurrentReqId(String requestId) {
		currentReqId = requestId;
	}

	public String getCurrentReqId() {
		return currentReqId;
	}

	public int getDevice() {
		return device;
	}

	public void setDevice(int mDevice) {
		device = mDevice;
	}

	public String getUin() {
		return uin;
	}

	public String getSkey() {
		return skey;
	}

	public void setUin(String uin) {
		this.uin = uin;
	}

	public void setSkey(String skey) {
		this.skey = skey;
	}

	public void setInterceptList(List<String> interceptList, boolean isWhite) {
		mInterceptList = interceptList;
		isWhiteList = isWhite;
	}

	public List<String> getInterceptList() {
		return mInterceptList;
	}

	public boolean isWhiteList() {
		return isWhiteList;
	}

	/**
	 * Returns the stored item only when its isValidAd accepts this request, otherwise null.
	 */
	public LoadAdItem getPreLoadAd(AdRequest adRequest) {
		if (loadAdItem != null && loadAdItem.isValidAd(adRequest)) {
			return loadAdItem;
		}
		return null;
	}

	public void setPreLoadAd(LoadAdItem loadAdItem) {
		this.loadAdItem = loadAdItem;
	}

	public boolean hasPreLoadAd(AdRequest adRequest) {
		if (getPreLoadAd(adRequest) != null) {
			return true;
		}
		return false;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public boolean isOS() {
		return isOS;
	}

	public void setOS(boolean isOS) {
		this.isOS = isOS;
	}

	public String getLoginCookie() {
		return loginCookie;
	}

	public void setLoginCookie(String loginCookie) {
		this.loginCookie = loginCookie;
	}

}
