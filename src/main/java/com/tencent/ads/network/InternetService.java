/*
 * Static HTTP helpers that fetch an XML document by GET with timeout retries, send report pings by
 * GET or JSON POST, build query URLs from parameter maps, load a properties file, and POST for a
 * config XML whose body is checked against an MD5 header. createUrl is the shared step: httpGetXml
 * and the GET branch of doPing both pass their request's map through it before connecting. Both
 * XML parsers are set up through disableExternalEntities first. Failures are caught and turned
 * into null or false rather than thrown, and getXmlConfig also sends a feedback ping with an error
 * code.
 */
package com.tencent.ads.network;

import android.text.TextUtils;

import com.tencent.ads.data.AdHttpRequest;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.service.ReportEvent;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.ErrorCode;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class InternetService {
	private static final String TAG = "InternetService";

	private InternetService() {
	}

	// 禁止解析外部实体,不支持的特性忽略
	private static void disableExternalEntities(DocumentBuilderFactory dbf) {
		// Each setting has its own try, so one the parser rejects does not stop the others from
		// being applied.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (Throwable e) {
		}
		try {
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Throwable e) {
		}
		try {
			dbf.setExpandEntityReferences(false);
		} catch (Throwable e) {
		}
	}

	public static Document httpGetXml(AdHttpRequest httpReq) {
		if (httpReq == null) {
			return null;
		}

		String urlStr = httpReq.getUrl();
		String ua = httpReq.getUa();
		String cookie = httpReq.getCookie();
		boolean isNeedRetryParam = httpReq.isNeedRetryParam();

		InputStream is = null;
		Document doc = null;
		HttpURLConnection conn = null;

		// The per-attempt timeout is scaled by 1000 into milliseconds. For example, a value of 2
		// gives 2000 ms, and on 3G it is doubled to 4000 ms for both connect and read.
		int timeOut = (int) (1000 * AdConfig.getInstance().getPerTimeout());// 单次超时
		boolean isRetry = true;

		int retryTime = 0;
		int MAX_RETRY_TIME = 3;// 失败重拾最大3次

		urlStr = createUrl(urlStr, httpReq.getDataMap(),
				httpReq.isNeedEncryptData());
		SLog.d(TAG, "httpGetXml url: " + urlStr);

		if (SystemUtil.is3G()) {
			timeOut = 2 * timeOut;
		}

		try {
			URL url = new URL(urlStr);
			// Only SocketTimeoutException is retried, at most three times, so there are up to four
			// attempts. Any other exception leaves the loop and reaches the outer catch.
			while (isRetry) {
				try {
					// Each retry marker is appended to the base string, not to the previous URL,
					// so retries give ...&rt=1, ...&rt=2, ...&rt=3 rather than stacking.
					if (retryTime > 0 && isNeedRetryParam) {
						url = new URL(urlStr + "&rt=" + retryTime);// 重拾消息标志
					}
					conn = (HttpURLConnection) url.openConnection();
					if (!TextUtils.isEmpty(ua)) {
						// The custom value is concatenated straight onto the system agent string
						// with no separator added.
						conn.setRequestProperty(
								"User-Agent",
								System.getProperty("http.agent")
										+ ua);// 自定义user agent
					}
					if (!TextUtils.isEmpty(cookie)) {
						conn.setRequestProperty("Cookie", cookie);
					}
					conn.setRequestMethod("GET");// 设置为GET请求
					conn.setRequestProperty("Accept", "application/xml");// 设置Accept
					conn.setConnectTimeout(timeOut);// 超时时间
					conn.setReadTimeout(timeOut);// 超时时间

					is = conn.getInputStream();
				} catch (SocketTimeoutException e3) {
					if (retryTime < MAX_RETRY_TIME) {
						retryTime += 1;
						// The timed-out connection is dropped before the loop opens a fresh one.
						conn.disconnect();
						continue;
					}
				}
				// Reached after a stream was obtained or after the last allowed timeout; in the
				// latter case is stays null.
				isRetry = false;
			}
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();

			// A null stream means every attempt timed out, so null is returned.
			if (is != null) {
				doc = db.parse(is);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (conn != null) {
				// Parsing has already consumed the stream inside the try, so disconnecting here
				// cannot cut it short.
				conn.disconnect();
			}
		}
		return doc;
	}

	public static boolean doPing(ReportEvent event) {
		if (event == null) {
			return false;
		}
		SLog.d(TAG, "start ping, url:" + event.getUrl());
		boolean postDp3 = event.isPostDp3();
		// POST events send their JSON body to the URL as it stands, without createUrl. A missing
		// JSON body returns false without any network call.
		if (postDp3) {
			final String json = event.getJson();
			if (json == null) {
				return false;
			} else {
				String url = event.getUrl();
				return doPostPing(url, json);
			}
		} else {
			String url = createUrl(event.getUrl(), event.getData(),
					event.isNeedEncryptData());
			if (!doGetPing(url)) {
				// On failure the event keeps the fully built URL, including any appended
				// parameters.
				event.setUrl(url);
				return false;
			} else {
				return true;
			}
		}
	}

	public static boolean doGetPing(String urlStr) {
		int timeOut = 30000;// 30秒
		HttpURLConnection httpConn = null;
		boolean res = false;
		try {
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(timeOut);
			httpConn.setReadTimeout(timeOut);
			int responseCode = httpConn.getResponseCode();
			// Any status from 0 to 399 counts as success, redirects included. A response the
			// connection cannot read as HTTP gives -1 and fails.
			if (responseCode > -1 && responseCode < 400) {
				res = true;
				SLog.d(TAG, "ping " + urlStr + " succeed");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		if (!res) {
			SLog.d(TAG, "ping " + urlStr + " failed");
		}
		return res;
	}

	public static boolean doPostPing(String urlStr, String json) {
		int timeOut = 30000;// 30秒
		HttpURLConnection httpConn = null;
		DataOutputStream dos = null;
		boolean res = false;
		try {
			SLog.d(TAG, "doPostPing: " + json);
			URL url = new URL(urlStr);
			httpConn = (HttpURLConnection) url.openConnection();

			// Requests carry the login cookie held by AdStore when one is present.
			String cookie = AdStore.getInstance().getLoginCookie();
			if (!TextUtils.isEmpty(cookie)) {
				httpConn.setRequestProperty("Cookie", cookie);
			}

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setConnectTimeout(timeOut);
			httpConn.setReadTimeout(timeOut);
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);

			// Asking for the output stream opens the connection, so the body is written before the
			// response is read.
			dos = new DataOutputStream(httpConn.getOutputStream());
			dos.write(json.getBytes("UTF-8"));

			httpConn.connect();

			int responseCode = httpConn.getResponseCode();
			if (responseCode > -1 && responseCode < 400) {
				res = true;
				SLog.d(TAG, "ping " + urlStr + " succeed");
			} else {
				res = false;
			}

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
			try {
				if (dos != null)
					dos.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		if (!res) {
			SLog.d(TAG, "ping " + urlStr + " failed");
		}
		return res;
	}

	public static String createUrl(String url, Map<String, String> data,
			boolean isNeedEncryptData) {
		SLog.v("createUrl-->" + url);
		// Null input is returned untouched, and no data parameter is added even when encryption is
		// requested.
		if (url == null || data == null) {
			return url;
		}
		if (data != null && url != null && url.contains("ad-live.example")
				&& data.containsKey("ty")) {
			data.remove("ty");
		}
		if (!url.contains("?")) {
			url = url + "?";
		}
		if (!url.endsWith("?") && !url.endsWith("&")) {
			url = url + "&";
		}

		String urlWithPara = "";
		String key = "";
		String value = "";

		try {
			for (Map.Entry<String, String> entry : data.entrySet()) {
				key = entry.getKey();
				try {
					// URLEncoder turns spaces into '+' and a literal '+' into %2B, so the replace
					// only touches spaces. For example, "a b+c" becomes "a%20b%2Bc".
					value = URLEncoder
							.encode(entry.getValue(), "UTF-8").replace(
									"+", "%20");
				} catch (Exception e) {
					// A value that cannot be encoded, such as null, is sent as an empty value
					// rather than dropping the key.
					value = "";
					e.printStackTrace();
				}
				// A key already in the URL wins and the map value is discarded. For example,
				// "x?a=1&" with {a=2, b=3} gives "x?a=1&b=3".
				if (!url.contains("&" + key + "=")
						&& !url.contains("?" + key + "=")) {
					urlWithPara = urlWithPara + key + "=" + value + "&";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		url = url + urlWithPara;
		if (isNeedEncryptData) {
			String param = "";
			try {
				String userData = Utils.getUserData();
				param = URLEncoder.encode(userData, "UTF-8").replace("+",
						"%20");
			} catch (Exception e) {
			}

			// The data parameter always comes last, with an empty value if getUserData or its
			// encoding fails.
			url = url + "data=" + param;
		}
		// Removes the trailing separator, so "x?a=1&b=3&" becomes "x?a=1&b=3". A bare "x?" left by
		// an empty map keeps its '?'.
		if (url.endsWith("&")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	public static String encodeUrl(String urlStr) {
		try {
			URL url = new URL(urlStr);
			// The multi-argument URI constructor quotes characters that are illegal in each
			// component, such as spaces. Any failure returns the input string unchanged.
			URI uri = new URI(url.getProtocol(), url.getUserInfo(),
					url.getHost(), url.getPort(), url.getPath(), url.getQuery(),
					url.getRef());

			url = uri.toURL();
			urlStr = url.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return urlStr;
	}

	/**
	 * 下载属性文件
	 */
	public static Properties getProperties(String urlStr) {
		Properties p = new Properties();
		try {
			URL url = new URL(urlStr);
			InputStream in = url.openStream();
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure the caller gets null, not an empty Properties.
			p = null;
		}
		return p;
	}

	/**
	 * 更新Config.xml配置文件
	 * 
	 * @param configurl
	 *            ：config.xml文件所在的地址
	 * @return 为null说明没有获取到config.xml
	 */
	public static Document getXmlConfig(String configurl, String content) {
		Document doc = null;

		HttpURLConnection httpConn = null;
		DataOutputStream dos = null;
		String soid = "";
		try {
			SLog.d(TAG, "configurl: " + configurl);
			URL url = new URL(configurl);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setConnectTimeout(60000);
			httpConn.setReadTimeout(60000);
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Content-Type", "application/json");
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(true);
			dos = new DataOutputStream(httpConn.getOutputStream());
			// A null content throws here and is reported as EC402.
			dos.write(content.getBytes("UTF-8"));

			// 必须放在dos之后
			httpConn.connect();

			String sdkxmlcheck = httpConn.getHeaderField("sdk-xml-check");
			soid = httpConn.getHeaderField("soid");
			// soid and the version are stored in AdConfig before the checksum is verified, so they
			// update even when the body is later rejected.
			AdConfig.getInstance().setSoid(soid);
			String sdkxmlidversion = httpConn
					.getHeaderField("sdk-xml-id-version");
			AdConfig.getInstance().setVersion(sdkxmlidversion);

			InputStream is = httpConn.getInputStream();

			String configstr = Utils.inputStream2String(is);
			SLog.d(TAG, "config xml: " + configstr);
			String md5str = Utils.toMd5(configstr);
			// The MD5 of the body text is compared case-insensitively with the header. A missing
			// header never matches and is reported as EC401.
			if (!md5str.equalsIgnoreCase(sdkxmlcheck)) {
				AdPing.getInstance().doFeedbackPing(soid, ErrorCode.EC401);
				return null;
			}
			is = Utils.string2InputStream(configstr);

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			disableExternalEntities(dbf);
			DocumentBuilder db = dbf.newDocumentBuilder();
			if (is != null) {
				SLog.d(TAG, "get config xml succeed.");
				doc = db.parse(is);
			}
		} catch (SocketTimeoutException e) {
			AdPing.getInstance().doFeedbackPing(soid, ErrorCode.EC403);
			return null;
		} catch (Throwable e) {
			AdPing.getInstance().doFeedbackPing(soid, ErrorCode.EC402);
			return null;
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
		return doc;
	}

}
