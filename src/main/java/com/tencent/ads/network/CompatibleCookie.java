/*
 * Pairs an HttpCookie with the Date it expires. Both are fixed at construction and never change
 * afterwards. Neither is checked for null.
 */
package com.tencent.ads.network;

import java.net.HttpCookie;
import java.util.Date;

/**
 * A cookie of the PersistentCookieStore with the time it expires.
 */
public class CompatibleCookie {
	private final HttpCookie cookie;
	private final Date expiredTime;

	public CompatibleCookie(HttpCookie cookie, Date expiredTime) {
		this.cookie = cookie;
		this.expiredTime = expiredTime;
	}

	public HttpCookie getCookie() {
		return cookie;
	}

	public Date getExpiredTime() {
		return expiredTime;
	}
}
