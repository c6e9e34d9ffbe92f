/*
 * Parses a middle-page JSON string into a title, a head, a click URL and two parallel arrays of
 * item types and contents, read through protected getters. parseMidPageJson is the only way to
 * build one, because the constructor is private.
 */
package com.tencent.ads.view;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 中间页数据存储bean
 * 
 */
public class MiddlePageData {

	private String			title;

	private String			head;

	private String			clickUrl;

	private String[]		types;					// 各条目的类型

	private String[]		contents;				// 各条目的内容，与types一一对应

	// 私有
	private MiddlePageData() {
	}

	/**
	 * 解析中间页json，失败时返回null
	 * 
	 * @param jsonData
	 * @return
	 */
	protected static MiddlePageData parseMidPageJson(String jsonData) {
		// Any missing key or bad item throws JSONException, which is printed and gives null, so
		// callers get either a complete object or null.
		try {
			MiddlePageData md = new MiddlePageData();
			JSONObject json = new JSONObject(jsonData);
			md.title = json.getString("title");
			md.head = json.getString("head");
			String content = json.getString("content");
			// content is read as a string and parsed again as an array; the text
			// [{"type":"t","content":"c"}] gives types ["t"] and contents ["c"].
			JSONArray contentArray = new JSONArray(content);
			int count = contentArray.length();
			String[] contents = new String[count];
			String[] types = new String[count];
			for (int i = 0; i < count; i++) {
				JSONObject item = contentArray.getJSONObject(i);
				types[i] = item.getString("type");
				contents[i] = item.getString("content");
			}
			md.types = types;
			md.contents = contents;
			md.clickUrl = json.getString("client_click_url");
			return md;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	protected String getTitle() {
		return title;
	}

	protected String getHead() {
		return head;
	}

	protected String getClickUrl() {
		return clickUrl;
	}

	protected String[] getContents() {
		return contents;
	}

	protected String[] getTypes() {
		return types;
	}

	@Override
	public String toString() {
		StringBuilder bu = new StringBuilder("MP:[");
		bu.append("title=").append(title);
		bu.append(",head=").append(head);
		bu.append(",click=").append(clickUrl);
		if (types != null && contents != null) {
			bu.append(",array[");
			// Indexes contents by the length of types, which is safe after parsing because both
			// arrays are sized from the same count.
			for (int i = 0; i < types.length; i++) {
				bu.append("<").append(types[i]).append("-").append(contents[i]).append(">");
			}
			bu.append("]");
		}
		bu.append("]");
		return bu.toString();
	}

}
