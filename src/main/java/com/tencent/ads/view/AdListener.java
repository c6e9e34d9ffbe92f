/*
 * Callback interface implemented by the SDK's caller. It receives the AdVideoItem array and ad
 * type, or an ErrorCode on failure, and is told of skip, warning-icon, landing-view, return,
 * full-screen, pause/resume and share events. reportPlayPosition and getDevice instead ask the
 * implementer for int values.
 */
package com.tencent.ads.view;

import com.tencent.ads.data.AdVideoItem;

/** 对外回调接口 */
public interface AdListener{

	// ----------------- 广告展示回调
	/** 收到广告数据 */
	public void onReceiveAd(AdVideoItem[] adVideoItems, int adType);

	public void onFailed(ErrorCode errorCode);

	public int reportPlayPosition();
	
	// ----------------- 关闭按钮点击、警告图标点击
	/** 跳过广告 */
	public void onSkipAdClicked();
	/** 警告图标点击 */
	public void onWarnerTipClick();
	
	//----------------- 着陆页回调
	public void onLandingViewWillPresent();
	public void onLandingViewPresented();
	public void onLandingViewClosed();
	/** 返回按钮点击时回调 */
	public void onReturnClicked();
	/** 全屏按钮点击时回调 */
	public void onFullScreenClicked();
	
	public int getDevice();
	
	public void onPauseAdApplied();
	public void onResumeAdApplied();
	
	public void onShareToWXFriend(String qid, String cid, String pic, String url);
	public void onShareToWXGroup(String qid, String cid, String pic, String url);
}
