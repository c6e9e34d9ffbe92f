/*
 * Carries an image URL, a cancel flag and a LoadListener for one fetch. cancel only sets the flag,
 * which LoadService checks before fetching and before delivering the bitmap.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;

public class ImageLoad {
	private String url;
	private boolean isCanceled;
	private LoadListener mListener;

	public ImageLoad(String url) {
		this.url = url;
	}

	public void cancel() {
		isCanceled = true;
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public String getUrl() {
		return url;
	}

	public void setLoadListener(LoadListener listener) {
		mListener = listener;
	}

	public LoadListener getLoadListener() {
		return mListener;
	}

	public interface LoadListener {
		void onReceived(Bitmap bitmap);
	}

}
