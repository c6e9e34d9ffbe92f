/*
 * Keeps one process-wide CookieManager backed by a PersistentCookieStore that accepts every
 * cookie. initCookie creates it once and installs it as the JVM default CookieHandler; saveCookie
 * asks the store to persist its cookies and does nothing before initCookie has run.
 */
package com.tencent.ads.service;

import com.tencent.ads.network.PersistentCookieStore;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class AdCookie {

	private static AdCookie adCookie = null;
	/**
	 * Static, so every caller shares it; getCookieManager returns null until initCookie runs.
	 */
	private static CookieManager cookieManager = null;

	private AdCookie() {

	}

	public synchronized static AdCookie getInstance() {
		if (adCookie == null) {
			adCookie = new AdCookie();
		}
		return adCookie;
	}

	public CookieManager getCookieManager() {
		return cookieManager;
	}

	/**
	 * 初始化Cookie
	 */
	public void initCookie() {
		if (null == cookieManager) {
			cookieManager = new CookieManager(new PersistentCookieStore(),
					CookiePolicy.ACCEPT_ALL);
		}
		// 设置Cookie到JAVA虚拟机中
		CookieHandler.setDefault(cookieManager);
	}

	/**
	 * 保存Cookie
	 */
	public void saveCookie() {
		if (null == cookieManager) {
			return;
		}
		PersistentCookieStore cookieStore = (PersistentCookieStore) cookieManager
				.getCookieStore();
		if (null != cookieStore) {
			cookieStore.persistentCookies();
		}
	}
}
