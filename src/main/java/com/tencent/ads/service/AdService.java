/*
 * Runs one ad request at a time. doRequest cancels any earlier load, applies network, switch and
 * frequency checks, then hands the load to a fresh single-thread executor. That executor's task
 * runs AdLoad.doRequest on a second executor so the wait can be bounded by a timeout. Results
 * reach the load's AdRequestListener as onResponse or onFailed with an ErrorCode, while an
 * unexpected Throwable in the worker is only pinged. prevAdLoad, guarded by the instance lock,
 * holds the load in flight so cancel() can flag it; preLoadAd wraps this flow and stores the
 * result in AdStore as a LoadAdItem.
 */
package com.tencent.ads.service;

import android.content.Context;

import com.tencent.ads.data.LoadAdItem;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdListener;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdService {
	private static final String TAG = "AdService";

	private static final AdService mAdService = new AdService();
	/**
	 * Replaced on each doRequest; cancel() calls shutdownNow on it, which interrupts the previous
	 * worker if it is still running.
	 */
	private ExecutorService executor;

	/**
	 * The load currently in flight, read and written only under this instance's lock; cleared when
	 * prechecks fail or when the worker finishes with this same load.
	 */
	private AdLoad prevAdLoad;

	private AdService() {
	}

	public static synchronized AdService getInstance() {
		return mAdService;
	}

	public void cancelRequest() {
		cancel();
	}

	private synchronized void cancel() {
		if (prevAdLoad != null) {
			prevAdLoad.cancel();
			prevAdLoad = null;
		}
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	public synchronized void doRequest(final AdLoad adLoad) {
		// Cancelling first lets a new request supersede the old one: the old load is flagged
		// canceled, so the listener preLoadAd installs ignores its late result.
		cancel();

		prevAdLoad = adLoad;
		ErrorCode code = preCheckAd(adLoad);
		if (code != null) {
			AdRequestListener listener = adLoad.getAdRequestListener();
			prevAdLoad = null;
			if (listener != null) {
				// A precheck failure is reported synchronously on the calling thread while this
				// lock is still held.
				listener.onFailed(code);
			}
		} else {
			executor = Executors.newSingleThreadExecutor();
			try {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						requestAd(adLoad);
					}
				});
			} catch (RejectedExecutionException e) {
				SLog.e(e.getLocalizedMessage());
			} catch (Throwable e) {
				SLog.e(e.getLocalizedMessage());
			}
			// shutdown lets the one queued task run to completion and then ends the thread;
			// nothing more can be submitted to this executor.
			executor.shutdown();
		}
	}

	/**
	 * Returns null to allow the request, or the ErrorCode of the first failing check; test users
	 * skip every check. The order is network, then the ad switch, then a frequency gap that
	 * applies only to loading and postroll ads.
	 */
	private ErrorCode preCheckAd(AdLoad adLoad) {
		if (AdConfig.getInstance().isTestUser()) {
			return null;
		}

		if (!SystemUtil.isWifiConnected() && !AdConfig.getInstance().isAllNetworkAd()) {
			return new ErrorCode(ErrorCode.EC112,
					ErrorCode.EC112_MSG);
		}

		if (!AdConfig.getInstance().isOpenAd()) {
			return new ErrorCode(
					ErrorCode.EC111,
					ErrorCode.EC111_MSG);
		}

		final int adType = adLoad.getAdRequest().getAdType();
		if (adType == AdView.TYPE_LOADING || adType == AdView.TYPE_POSTROLL) {
			// Seconds since the last ad play, truncated by integer division. Example: a last play
			// 30500 ms ago gives 30; with frequency 60 the request fails with EC206. A value of 0
			// or below (under a second, or a last-play time in the future) does not block.
			long during = (System.currentTimeMillis() - AdConfig.getInstance()
					.getLastAdPlayTime()) / 1000;
			if (during > 0 && during < AdConfig.getInstance().getFrequency()) {
				return new ErrorCode(ErrorCode.EC206,
						ErrorCode.EC206_MSG);
			}
		}

		return null;
	}

	/**
	 * Maps the play mode to a block reason: normal mode passes, and cached-video mode passes only
	 * with the app switch on and Wi-Fi connected. Close-ad and hot-video modes always fail, while
	 * unknown modes or a null request pass.
	 */
	public ErrorCode checkPlayModeForAd(AdRequest req) {
		if (req == null) {
			return null;
		}
		int playMode = req.getPlayMode();
		SLog.d(TAG, "playMode: " + playMode);
		if (playMode == AdRequest.PLAY_NORMAL) {
			return null;
		} else if (playMode == AdRequest.PLAY_CACHE) {
			if (!AppAdConfig.getInstance().isEnableAdForCacheVideo()
					|| !SystemUtil.isWifiConnected()) {
				return new ErrorCode(ErrorCode.EC115,
						ErrorCode.EC115_MSG);
			}
			return null;
		} else if (playMode == AdRequest.PLAY_CLOSE_AD) {
			return new ErrorCode(ErrorCode.EC116,
					ErrorCode.EC116_MSG);
		} else if (playMode == AdRequest.PLAY_HOT_VIDEO) {
			return new ErrorCode(ErrorCode.EC119,
					ErrorCode.EC119_MSG);
		}
		return null;
	}

	/**
	 * App-level limits, checked in order: the minimum gap between ads in seconds, then the daily
	 * cap; a limit left at NOT_SET is skipped. Example: minAdInterval 30 and a last play 10 s ago
	 * give 10000 < 30000 ms, so EC603.
	 */
	public ErrorCode preCheckAppConfig() {
		int minAdInterval = AppAdConfig.getInstance().getMinAdInterval();
		int maxAdFrequencyPerDay = AppAdConfig.getInstance()
				.getMaxAdFrequencyPerDay();
		// getAdPlayedAmount may also reset the stored count to zero when the last play was before
		// today's midnight.
		int playedAmount = AppConfigController.getInstance()
				.getAdPlayedAmount();
		long playedLastTime = AppConfigController.getInstance()
				.getAdPlayedLastTime();
		long now = System.currentTimeMillis();
		long elapsedTime = now - playedLastTime;

		SLog.d(TAG, "PlayedAmount: " + playedAmount + " MinAdInterval: " + minAdInterval
				+ " MaxAdFrequencyPerDay: " + maxAdFrequencyPerDay);

		if (minAdInterval != AppAdConfig.NOT_SET
				&& (elapsedTime > 0 && elapsedTime < minAdInterval * 1000)) {
			return new ErrorCode(
					ErrorCode.EC603,
					ErrorCode.EC603_MSG);
		}
		if (maxAdFrequencyPerDay != AppAdConfig.NOT_SET
				&& (playedAmount >= maxAdFrequencyPerDay)) {
			return new ErrorCode(
					ErrorCode.EC601,
					ErrorCode.EC601_MSG);
		}
		return null;
	}

	/**
	 * Runs on the doRequest worker thread. Each failure branch calls cancel(true) to interrupt the
	 * fetch if it is still running.
	 */
	private void requestAd(final AdLoad adLoad) {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		FutureTask<AdResponse> futureTask = new FutureTask<AdResponse>(
				new Callable<AdResponse>() {
					@Override
					public AdResponse call() {
						return adLoad.doRequest();
					}
				});

		AdRequestListener listener = adLoad.getAdRequestListener();
		ErrorCode errorCode = null;
		try {
			executorService.execute(futureTask);
			int timeout = getRequestTimeout();
			AdResponse response = futureTask.get(timeout, TimeUnit.SECONDS);

			if (response != null) {
				if (listener != null) {
					listener.onResponse(response);
				}
			} else {
				errorCode = new ErrorCode(
						ErrorCode.EC502,
						ErrorCode.EC502_MSG);
			}
		} catch (InterruptedException e) {
			// Reached when cancel() interrupts this worker through shutdownNow while it waits.
			futureTask.cancel(true);
			errorCode = new ErrorCode(
					ErrorCode.EC504,
					ErrorCode.EC504_MSG);
		} catch (ExecutionException e) {
			futureTask.cancel(true);
			// An AdException thrown by the load carries its own ErrorCode; any other failure
			// becomes EC505.
			if (e.getCause() instanceof AdException) {
				AdException ae = (AdException) e.getCause();
				errorCode = ae.getErrorCode();
			} else {
				errorCode = new ErrorCode(
						ErrorCode.EC505,
						ErrorCode.EC505_MSG);
			}
		} catch (TimeoutException e) {
			futureTask.cancel(true);
			errorCode = new ErrorCode(
					ErrorCode.EC205,
					ErrorCode.EC205_MSG);
		} catch (Throwable e) {
			// No ErrorCode is set here, so the listener hears nothing for these errors.
			AdPing.doExcptionPing(e, "AdService requestAd");
		} finally {
			// Runs on the worker thread for every outcome, so the next cancel() will not cancel an
			// already finished load. A newer load that doRequest has set meanwhile stays.
			synchronized (this) {
				if (prevAdLoad == adLoad) {
					prevAdLoad = null;
				}
			}
			executorService.shutdown();
		}

		// Called after the lock is released, so listener code does not run under it.
		if (errorCode != null && listener != null) {
			listener.onFailed(errorCode);
		}
	}

	/**
	 * Example: with the app timeout at NOT_SET and an AdConfig total timeout of 1, the result is
	 * raised to 2 seconds.
	 */
	private int getRequestTimeout() {
		int timeout = AppAdConfig.getInstance().getAdRequestTimeout();
		if (timeout == AppAdConfig.NOT_SET) {
			timeout = AdConfig.getInstance().getTotalTimeout();
		}
		if (timeout < 2) {// 位数太小意义不大
			timeout = 2;
		}
		return timeout;
	}

	/**
	 * Fetches an ad ahead of playback and records the outcome in AdStore as a LoadAdItem holding a
	 * response or an ErrorCode. Setup runs first, so monitoring and the request id are in place
	 * even when checks fail.
	 */
	public void preLoadAd(Context context, final AdListener listener, AdRequest adRequest) {
		SLog.d("preLoadAd");
		Utils.initParams(context);
		// ping
		PingService.getInstance().start();
		// monitor and reqid
		if (adRequest != null) {
			adRequest.getAdMonitor().init();

			adRequest.setPreload(true);
			AdStore.getInstance().setCurrentReqId(adRequest.getRequestId());
		}

		if (listener != null) {
			AdStore.getInstance().setDevice(listener.getDevice());
		}

		//load
		final LoadAdItem loadAdItem = new LoadAdItem();
		loadAdItem.setAdRequest(adRequest);
		loadAdItem.setRequestTime(System.currentTimeMillis());

		final ErrorCode error;
		ErrorCode errorCode = checkPlayModeForAd(adRequest);
		// checkPlayModeForAd returns null for a null request, so the null case is set here
		// explicitly.
		if (adRequest == null) {
			errorCode = new ErrorCode(ErrorCode.EC113, "request is null.");
		}
		if (errorCode != null) {
			error = errorCode;
		} else {
			error = preCheckAppConfig();
		}

		// A failed check is stored at once and no network request is made.
		if (error != null) {
			loadAdItem.setErrorCode(error);

			AdStore.getInstance().setPreLoadAd(loadAdItem);
			return;
		}

		// adLoad
		final AdLoad adLoad = new AdLoad(adRequest);
		adLoad.setRequestListener(new AdRequestListener() {
			@Override
			public void onResponse(AdResponse response) {
				// A load canceled by a newer doRequest or by cancelRequest must not overwrite the
				// stored item.
				if (adLoad.isCanceled()) {
					return;
				}
				response.setPreload(true);
				loadAdItem.setAdResponse(response);

				AdStore.getInstance().setPreLoadAd(loadAdItem);
			}

			@Override
			public void onFailed(ErrorCode errorCode) {
				if (adLoad.isCanceled()) {
					return;
				}

				loadAdItem.setErrorCode(errorCode);
				AdStore.getInstance().setPreLoadAd(loadAdItem);
			}
		});
		doRequest(adLoad);
	}
}
