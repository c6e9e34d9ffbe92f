/*
 * Turns a Throwable into a JSON string for reporting: class name, message, cause, user data, app
 * name, a fixed platform tag and the stack trace as strings. extraMsg is appended to both the
 * message and the cause text, and a null throwable gives null.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 把异常整理成可上报的JSON字符串
 */
public class AdExceptionMonitor {
	
	/**
	 * @param t
	 * @param extraMsg
	 * @return
	 * @throws JSONException
	 */
	public static String toJsonObject(Throwable t,  String extraMsg) throws JSONException {
		if (t == null) return null;
		
		JSONObject extraData = new JSONObject();
		//异常名
		if (t.getClass() != null) {
			extraData.put("ex_name", t.getClass().getName());
		} 
		//原因
		String reason = null;
		if (t.getCause() != null) {
			reason = t.getCause().toString();
		}
		if (!TextUtils.isEmpty(extraMsg)) {
			reason = reason == null ? extraMsg : reason +" "+extraMsg;
		}
		//msg
		String tmpMsg = t.getMessage();
		String msg = null;
		if (!TextUtils.isEmpty(tmpMsg)) {
			if (!TextUtils.isEmpty(extraMsg)) {
				msg = tmpMsg + " " + extraMsg;
			} else {
				msg = tmpMsg;
			}
		} else {
			msg = extraMsg;
		}
		//异常信息
		if (!TextUtils.isEmpty(msg)) {
			extraData.put("ex_msg", msg);
		}
		// org.json drops the key when the value is null, so with no cause and no extraMsg
		// ex_reason is absent. Example: message "boom", extraMsg "ctx" and no cause give ex_msg
		// "boom ctx" and ex_reason "ctx".
		extraData.put("ex_reason", reason);
		//user data
		extraData.put("data", Utils.getUserData());
		//appname
		extraData.put("appname", SystemUtil.getApkName());
		//Platform: iOS/android
		extraData.put("pf", "aphone");
		//call stack array, method symbols
		StackTraceElement[] elements = t.getStackTrace();
		if (null != elements && elements.length > 0) {
			JSONArray jsonArray = new JSONArray();
			// index advances only for non-null elements, so the array has no gaps.
			int index = 0;
			for (StackTraceElement element : elements) {
				if (null == element) continue;
				jsonArray.put(index++, element.toString());
			}
			//call stack
			extraData.put("ex_callStackSymbols", jsonArray);
		}
		return extraData.toString();
	}
}
