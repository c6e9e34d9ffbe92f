/*
 * Supplies a process-wide downloader helper whose base methods do nothing: init is empty, start
 * reports false and getConstValue returns "". getInstance() creates the single instance lazily
 * under a class lock. When AdDownloader reports the downloader SDK is in use, it loads the named
 * class by reflection and casts it to this type; otherwise it uses this base class. The int
 * constants are the keys meant for getConstValue, and the Context is held in a static field, so it
 * is the same for every instance.
 */
package com.tencent.ads.service;

import android.content.Context;
import android.os.Bundle;

public class TMAssistantBase {
	public static final int PackageName = 1;
	public static final int VersionCode = 2;
	public static final int ChannelID = 3;
	public static final int Via = 4;
	public static final int AutoDownload = 5;
	public static final int AutoInstall = 6;
	public static final int TaskAppID = 7;
	public static final int SNGAppID = 8;

	private static TMAssistantBase mTMAssistantBase = null;
	private static final String className = "com.tencent.ads.download.TMAssistantService";
	private static Context mContext = null;
	
	public static synchronized TMAssistantBase getInstance() {
		if (mTMAssistantBase == null) {
			// If the reflective load fails, the exception is printed and the instance stays null,
			// so this call returns null and the next call tries again.
			if (AdDownloader.getUseDownloaderSDK()) {

				try {
					mTMAssistantBase = (TMAssistantBase) Class.forName(className).newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				mTMAssistantBase = new TMAssistantBase();
			}
		}
		
		return mTMAssistantBase;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}

	public void init(Context context) {
		return;
	}

	public boolean start(Bundle bundle) {
		return false;
	}

	public String getConstValue(int constName) {
		return "";
	}
}
