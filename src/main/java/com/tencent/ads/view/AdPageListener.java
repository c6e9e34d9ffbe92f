package com.tencent.ads.view;

/** 广告着陆页面回调 */
public interface AdPageListener {

	/** Called just before presenting a full screen view (typically as a subview) in the top view. */
	public void onLandingViewWillPresent();

	/** Called after presenting a full screen view in the top view. */
	public void onLandingViewPresented();

	/** Called just before dismissing a full screen view. */
	public void onLandingViewWillClose();

	/** Called after dismissing a full screen view. */
	public void onLandingViewClosed();

	/** Called after the close button of the landing view has been clicked. */
	public void onCloseButtonClicked();
}
