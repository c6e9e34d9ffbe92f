/*
 * Provides a java.net.CookieStore that holds cookies in memory, grouped by domain and then by
 * name, and saves them to a private SharedPreferences file as uppercase hex of Java-serialized
 * SerializableCookie objects. Each cookie is kept in a CompatibleCookie with its own expiry date,
 * and every expiry check compares that date with the current time. The constructor reloads
 * unexpired entries. add filters by domain before addCookie stores the cookie, and get returns
 * live cookies for matching domains while pruning expired ones. Utils.CONTEXT must be set before
 * construction.
 */
package com.tencent.ads.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ads.utility.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PersistentCookieStore implements CookieStore {
	private static final String COOKIE_PREFS = "ad.CookiePrefsFile";
	/**
	 * The outer key is the cookie's domain exactly as given, possibly with a leading dot, and the
	 * inner key is its name, so same-named cookies with different paths overwrite each other.
	 * Concurrent maps let get and persistentCookies remove entries while iterating.
	 */
	private final ConcurrentHashMap<String, ConcurrentHashMap<String, CompatibleCookie>> cookies;
	private final SharedPreferences cookiePrefs;
	private static final String LOG_TAG = "PersistentCookieStore";

	public PersistentCookieStore() {
		Context context = Utils.CONTEXT;
		cookiePrefs = context
				.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		cookies = new ConcurrentHashMap<String, ConcurrentHashMap<String, CompatibleCookie>>();

		// Stored entries that are not strings, fail to decode, have already expired or lack a
		// domain are skipped. The cookie's own domain and name, not the preference key, decide
		// where it is placed.
		Map<String, ?> cookiesMap = cookiePrefs.getAll();
		if (cookiesMap != null) {
			for (Map.Entry<String, ?> entry : cookiesMap.entrySet()) {
				Object encodedCookieStr = entry.getValue();
				if (encodedCookieStr == null
						|| !(encodedCookieStr instanceof String)) {
					continue;
				}
				SerializableCookie decodedSerCookie = decodeSerCookie((String) encodedCookieStr);
				if (decodedSerCookie == null) {
					continue;
				}
				HttpCookie decodedCookie = decodedSerCookie.getCookie();
				Date expiry = decodedSerCookie.getExpiryDate();
				int cmp = expiry.compareTo(new Date());
				if (decodedCookie == null || cmp <= 0) {
					continue;
				}
				String domainName = decodedCookie.getDomain();
				if (domainName == null) {
					continue;
				}

				ConcurrentHashMap<String, CompatibleCookie> domainCookies = cookies
						.get(domainName);
				if (domainCookies == null) {
					domainCookies = new ConcurrentHashMap<String, CompatibleCookie>();
					cookies.put(domainName, domainCookies);
				}
				domainCookies.put(decodedCookie.getName(), new CompatibleCookie(decodedCookie,
						expiry));
			}
		}
	}

	public void addCookie(HttpCookie cookie) {
		// The domain must be non-null because ConcurrentHashMap rejects null keys; add guarantees
		// this by filling in the host.
		String name = cookie.getDomain();
		ConcurrentHashMap<String, CompatibleCookie> domainCookies = cookies.get(name);
		if (domainCookies == null) {
			domainCookies = new ConcurrentHashMap<String, CompatibleCookie>();
			cookies.put(name, domainCookies);
		}
		// A session cookie (max age -1) lasts until the process ends and is not persisted.
		Date expiry = new Date(cookie.getMaxAge() < 0 ? Long.MAX_VALUE : System.currentTimeMillis()
				+ cookie.getMaxAge() * 1000L);// cookie保存时间
		// An already expired cookie, for example one with max age 0, deletes any stored cookie of
		// the same name.
		if (!cookie.hasExpired()) {
			domainCookies.put(cookie.getName(), new CompatibleCookie(cookie, expiry));
		} else {
			domainCookies.remove(cookie.getName());
		}
	}

	public void clear() {
		SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
		prefsWriter.clear();
		prefsWriter.commit();
		cookies.clear();
	}

	/**
	 * Removes entries whose stored expiry is at or before now and returns true if any were
	 * removed.
	 */
	public boolean clearExpired(Date date) {
		boolean clearedAny = false;
		for (String domain : cookies.keySet()) {
			Set<Entry<String, CompatibleCookie>> entries = cookies.get(domain).entrySet();
			for (Entry<String, CompatibleCookie> entry : entries) {
				if (entry == null) {
					continue;
				}
				String name = entry.getKey();
				CompatibleCookie comCookie = entry.getValue();
				if (comCookie == null) {
					continue;
				}
				int cmp = comCookie.getExpiredTime().compareTo(new Date());
				if (cmp <= 0) {
					cookies.get(domain).remove(name);
					clearedAny = true;
				}
			}
		}
		return clearedAny;
	}

	@Override
	public List<HttpCookie> getCookies() {
		return null;
	}

	/**
	 * Serializes the cookie and hex-encodes the bytes so they fit in a string preference. Returns
	 * null if serialization fails.
	 */
	protected String encodeCookie(SerializableCookie cookie) {
		if (cookie == null) {
			return null;
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ObjectOutputStream outputStream = new ObjectOutputStream(os);
			outputStream.writeObject(cookie);
		} catch (Exception e) {
			return null;
		}

		return byteArrayToHexString(os.toByteArray());
	}

	protected SerializableCookie decodeSerCookie(String cookieString) {
		SerializableCookie serCookie = null;
		try {
			byte[] bytes = hexStringToByteArray(cookieString);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					bytes);
			ObjectInputStream objectInputStream = new ObjectInputStream(
					byteArrayInputStream);
			serCookie = (SerializableCookie) objectInputStream.readObject();
		} catch (Exception exception) {
			Log.d(LOG_TAG, "decodeCookie failed", exception);
		}
		return serCookie;
	}

	protected String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte element : b) {
			// Masking turns negative bytes into 0 to 255, and values below 16 get a leading zero.
			// For example, bytes {10, -1} give "0AFF".
			int v = element & 0xff;
			if (v < 16) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Expects the even-length hex produced by byteArrayToHexString. For example, "0AFF" gives
	 * {0x0A, (byte) 0xFF}.
	 */
	protected byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	@Override
	public void add(URI uri, HttpCookie cookie) {
		if (uri == null || cookie == null) {
			return;
		}
		String host = uri.getHost();
		if (TextUtils.isEmpty(host)) {
			return;
		}
		String domain = cookie.getDomain();
		// A cookie without a domain becomes bound to the request host. A domain the host does not
		// fall under is ignored, such as other.com sent from a.example.com.
		if (TextUtils.isEmpty(domain)) {
			cookie.setDomain(host);
		} else if (!domainMatches(host, domain)) {
			return;
		}
		addCookie(cookie);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public List<HttpCookie> get(URI uri) {
		// A URI without a host matches no domain, so an empty list is returned.
		String host = uri.getHost();
		List<HttpCookie> list = new ArrayList<HttpCookie>();
		Set<String> set = cookies.keySet();
		for (String domain : set) {
			if (host == null || !domainMatches(host, domain)) {
				continue;
			}

			Set<Entry<String, CompatibleCookie>> entries = cookies.get(domain).entrySet();
			for (Entry<String, CompatibleCookie> entry : entries) {
				if (entry == null) {
					continue;
				}
				CompatibleCookie comCookie = entry.getValue();
				if (comCookie == null) {
					continue;
				}
				HttpCookie cookie = comCookie.getCookie();
				if (cookie == null) {
					continue;
				}

				String name = entry.getKey();
				// Expired cookies are removed from memory as they are met instead of being
				// returned.
				int cmp = comCookie.getExpiredTime().compareTo(new Date());
				if (cmp <= 0) {
					cookies.get(domain).remove(name);
				} else {
					list.add(cookie);
				}
			}
		}
		return list;
	}

	@Override
	public List<URI> getURIs() {
		return null;
	}

	@Override
	public boolean remove(URI uri, HttpCookie cookie) {
		String host = uri.getHost();
		boolean clearedAny = false;
		// Removes the cookie's name from every domain matching the URI's host and reports whether
		// anything was removed.
		for (String domain : cookies.keySet()) {
			if (domainMatches(host, domain) && cookies.get(domain) != null
					&& cookies.get(domain).remove(cookie.getName()) != null) {
				clearedAny = true;
			}
		}
		return clearedAny;
	}

	@Override
	public boolean removeAll() {
		boolean clearedAny = false;
		for (ConcurrentHashMap<String, CompatibleCookie> domainCookies : cookies.values()) {
			// Records whether any cookies existed before clear() wipes memory and preferences.
			clearedAny = clearedAny || !domainCookies.isEmpty();
		}
		clear();
		return clearedAny;
	}

	/**
	 * The host is the domain itself or ends with it at a dot: "a.example.com" matches
	 * "example.com" and ".example.com", "badexample.com" matches neither.
	 */
	private static boolean domainMatches(String host, String domain) {
		return host.equals(domain) || host.endsWith(domain.startsWith(".") ? domain : "." + domain);
	}

	/**
	 * Prunes expired entries from memory and puts each remaining cookie into the editor under the
	 * domain followed by the name, together with its stored expiry.
	 */
	public void persistentCookies() {
		SharedPreferences.Editor prefsWriter = cookiePrefs.edit();
		for (String domain : cookies.keySet()) {

			Set<Entry<String, CompatibleCookie>> entries = cookies.get(domain).entrySet();
			for (Entry<String, CompatibleCookie> entry : entries) {
				if (entry == null) {
					continue;
				}
				String name = entry.getKey();
				CompatibleCookie comCookie = entry.getValue();
				if (comCookie == null) {
					continue;
				}
				HttpCookie cookie = comCookie.getCookie();
				if (cookie == null) {
					continue;
				}
				Date expiry = comCookie.getExpiredTime();
				int cmp = expiry.compareTo(new Date());
				if (cmp <= 0) {
					cookies.get(domain).remove(name);
				} else if (cookie.getMaxAge() >= 0) {
					prefsWriter.putString(domain + name,
							encodeCookie(new SerializableCookie(cookie, expiry)));
				}
			}
		}
		prefsWriter.clear();
		prefsWriter.commit();
	}
}
