/*
 * Bundles an ad request with its response or error code and the time it was made. isValidAd
 * decides whether this stored result can answer a new request. Reuse needs the same ad type, vid,
 * cid and pu, and a stored request less than ten minutes old.
 */
package com.tencent.ads.data;

import com.tencent.ads.service.AdResponse;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.ErrorCode;

//  包含AdRequest,AdResponse,ErrorCode的全局数据类

public class LoadAdItem {
    private AdRequest adRequest;
    private AdResponse adResponse;

    private ErrorCode errorCode;	//错误码

    /**
     * Milliseconds in System.currentTimeMillis terms, as isValidAd compares it. Left at 0, the age
     * check fails for any real clock value.
     */
    private long requestTime;	//请求的时间戳

    private static final long EXPIRED_TIME = 10 * 60 * 1000;//10分钟

    public AdResponse getAdResponse() {
        return adResponse;
    }

    public void setAdResponse(AdResponse adResponse) {
        this.adResponse = adResponse;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public AdRequest getAdRequest() {
        return adRequest;
    }

    public void setAdRequest(AdRequest request) {
        adRequest = request;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public boolean isValidAd(AdRequest req) {
        if (adRequest == null || req == null) {
            return false;
        }
        if (adRequest.getAdType() != req.getAdType()) {
            return false;
        }

        String reqVid = adRequest.getVid();
        String reqCid = adRequest.getCid();
        int pu = adRequest.getPu();
        long currentTime = System.currentTimeMillis();

        // Example: stored at 1,000,000 ms and checked at 1,500,000 ms, the age is 500,000, under
        // 600,000, so it matches if the ids agree; checked at 1,700,000 it does not. A null stored
        // vid or cid never matches.
        if (reqVid != null && reqVid.equals(req.getVid())
                && reqCid != null && reqCid.equals(req.getCid())
                && currentTime - requestTime < EXPIRED_TIME && pu == req.getPu()) {
            return true;
        }
        return false;
    }
}
