/*
 * Turns an ad request into an AdResponse through two lookups, then prepares each returned ad item
 * for display. doRequest gets the aid data and ad items in one of two ways: without the adaptor
 * flag it calls AidInfo and then VideoInfo, and with it a single VideoInfo call. Along the way it
 * records timings and identifiers on the request's AdMonitor. Pause requests go to getPauseAd,
 * which loads the first item's image. Loading and postroll requests either build video items from
 * the merged VideoInfo data or go through getvMind, which resolves play URLs for uncached vids
 * through VidInfo. Failures throw AdException with an ErrorCode, and a cancel() seen at a
 * checkpoint makes doRequest return null.
 */
package com.tencent.ads.service;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdVideoItem;
import com.tencent.ads.data.AidInfo;
import com.tencent.ads.data.CacheHit;
import com.tencent.ads.data.VidInfo;
import com.tencent.ads.data.VideoInfo;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.ImageCache;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.ArrayList;

/**
 * One instance serves one request: vid, cid, type and monitor are read from the AdRequest once at
 * construction, and canceledStatus is set but never reset.
 */
public class AdLoad {
    private String vid;
    private String cid;
    private AidInfo aidInfo = null;
    private int type;
    private AdRequest req;
    private AdMonitor monitor;
    private AdRequestListener requestListener;
    /**
     * Written by cancel() and polled by doRequest at its checkpoints.
     */
    private boolean canceledStatus = false;
    /**
     * Timing value reported for oid2url when the response carries no numeric timing.
     */
    private static final long ERROR_TIME = -1;
    
    /**
     * req must be non-null, since its getters are called here without a check.
     */
    public AdLoad(AdRequest req) {
        this.req = req;
        this.vid = req.getVid();
        this.cid = req.getCid();
        this.type = req.getAdType();
        this.monitor = req.getAdMonitor();
    }
    
    /**
     * Returns the filled response, or null when canceled or when the ad type is not pause, loading
     * or postroll; every error path throws AdException instead of returning.
     */
    public AdResponse doRequest() {
        boolean adaptor = AdConfig.getInstance().getAdaptor();
        VideoInfo lView = null;
        String aid = null;
        String oaid = null;
        String videoDuration = null;
        String isVipStr = null;
        String adFlag = null;
        String remoteTpid = null;
        long start = 0, end = 0;
        req.setAdaptor(adaptor);
        monitor.setAdaptor(adaptor);
        monitor.setMovieId(req.getVid());
        // vid2aid is first written as -1 so a failed or empty aid lookup still reports a value;
        // start/end bracket AidInfo and become vid2aid further down only if an aid comes back.
        if (!adaptor) {
            monitor.setVid2aid(-1);
            start = System.currentTimeMillis();
            aidInfo = new AidInfo(req);
            end = System.currentTimeMillis();
            
            aid = aidInfo.getAid();
            oaid = aidInfo.getOaid();
            videoDuration = aidInfo.getVideoDuration();
            isVipStr = aidInfo.getIsVip();
            adFlag = aidInfo.getAdFlag();
            remoteTpid = aidInfo.getTpid();
        } else {
            // With the adaptor, one VideoInfo call returns both the aid data and the ad items, so
            // aid2oid is preset to -1 and later overwritten with this call's elapsed time.
            req.setLviewRequested(true);
            monitor.setAid2oid(-1);
            start = System.currentTimeMillis();
            lView = new VideoInfo(req, adaptor);
            end = System.currentTimeMillis();
            
            aid = lView.getAid();
            oaid = lView.getOaid();
            videoDuration = lView.getVideoDuration();
            isVipStr = lView.isVip();
            adFlag = lView.getAdFlag();
            remoteTpid = lView.getTpid();
        }
        
        // The response is attached to the request before any error check, so the request holds it
        // even when an exception follows.
        AdResponse res = new AdResponse(req, this.vid, this.cid, aid, oaid, this.type);
        req.setAdResponse(res);
        
        // The response starts with the request's own tpid; a non-empty remote tpid then replaces
        // it on the request, the monitor and the response.
        res.setTpid(req.getTpid());
        res.setIsVip(isVipStr);
        res.setAdFlag(adFlag);
        if (!TextUtils.isEmpty(remoteTpid)) {
            req.setTpid(remoteTpid);
            monitor.setTpid(remoteTpid);
            res.setTpid(remoteTpid);
        }
        
        req.setAid(aid);
        monitor.setAid(aid);

        ErrorCode preError = null;
        // With neither aid nor oaid, a VIP request fails at once with EC200 when the adaptor is
        // off. With the adaptor, EC200 (VIP) or EC201 (non-VIP) is held in preError and thrown
        // only after the ad items are read. A non-VIP request without the adaptor continues.
        if (TextUtils.isEmpty(aid) && TextUtils.isEmpty(oaid)) {
            if (isVip()) {
                preError = new ErrorCode(ErrorCode.EC200, ErrorCode.EC200_MSG);
                if (!adaptor) {
                    throw new AdException(preError);
                }
            } else {
                if (adaptor) {
                    preError = new ErrorCode(ErrorCode.EC201,
                            ErrorCode.EC201_MSG);
                }
            }
        }

        int duration = 0;
        int minVideoDurationValue = AppAdConfig.getInstance().getMinVideoDurationForAd();
        SLog.d("MinVideoDuration: " + minVideoDurationValue);
        // A missing or non-numeric duration stays 0, which turns off the minimum-duration check
        // below.
        if (Utils.isNumeric(videoDuration)) {
            duration = Integer.parseInt(videoDuration);
        }
        res.setVideoDuration(duration);
        monitor.setVideoDuration(duration);
        // Refuses loading and postroll ads on a known video shorter than the configured minimum.
        // For example, a minimum of 300 and a duration of 120 gives EC605, while a duration of 0
        // or a NOT_SET minimum skips the check. Without the adaptor this throws at once; with it,
        // EC605 is deferred and only when no earlier preError is held.
        if ((type == AdView.TYPE_LOADING || type == AdView.TYPE_POSTROLL) && 
                minVideoDurationValue != AppAdConfig.NOT_SET && 
                duration > 0 &&
                duration < minVideoDurationValue) {
            if (!adaptor) {
                throw new AdException(new ErrorCode(ErrorCode.EC605, 
                        ErrorCode.EC605_MSG));
            } else {
                if (preError == null) {
                    preError = new ErrorCode(ErrorCode.EC605, 
                            ErrorCode.EC605_MSG);
                }
            }
        }
        
        if (!adaptor) {
            monitor.setAid2oid(-1);
            // An empty aid is replaced by "21" for the VideoInfo call, and vid2aid then stays at
            // -1; otherwise the AidInfo time is reported as vid2aid.
            if (TextUtils.isEmpty(aid)) {
                aid = "21";
            } else {
                monitor.setVid2aid(end - start);
            }
            // First cancel checkpoint, reached only without the adaptor, before the VideoInfo
            // lookup.
            if (isCanceled()) {
                return null;
            }
            req.setLviewRequested(true);
            start = System.currentTimeMillis();
            // start/end now bracket this lookup, and that span is reported as aid2oid once the
            // items are validated.
            lView = new VideoInfo(req, aid, oaid, videoDuration);
            end = System.currentTimeMillis();
        } else {
            // With the adaptor, vid2aid comes from the timing string in the VideoInfo response; it
            // is skipped for aid "21" and for non-numeric values.
            if (!"21".equals(aid)) {
                String vid2aid = lView.getVid2aid();
                if (Utils.isNumeric(vid2aid)) {
                    monitor.setVid2aid(Long.parseLong(vid2aid));
                }
            }
        }
        
        // transform oid from adid
        AdItem[] adArray = lView.getAdItem();
        // Items are set on the response before any throw, so a holder of the response still sees
        // them with a deferred error. A null array ends the request with EC202 and takes
        // precedence over preError.
        res.setAdItemArray(adArray);
        if (adArray == null) {
            throw new AdException(new ErrorCode(ErrorCode.EC202, ErrorCode.EC202_MSG));
        } else if (preError != null) {
            res.setAdItemArray(adArray);
            throw new AdException(preError);
        }
        
        // Second cancel checkpoint, shared by both paths, before timings are reported and items
        // are prepared.
        if (isCanceled()) {
            return null;
        }
        monitor.setAid2oid(end - start);
        monitor.setMerge(String.valueOf(lView.getMerged()));
        
        // Pause ads and video ads take different routes; any other ad type returns null.
        if (type == AdView.TYPE_PAUSE) {
            return getPauseAd(res, adArray);
        } else if (type == AdView.TYPE_LOADING || 
                type == AdView.TYPE_POSTROLL) {
            // 不需合并
            if (lView.getMerged() != 1) {
                return getvMind(videoDuration, res, adArray);
            }
            
            // 需要合并
            String oidUrl = lView.getOid2url();
            // oid2url comes from the response's timing string, or ERROR_TIME when it is not
            // numeric.
            if (Utils.isNumeric(oidUrl)) {
                monitor.setOid2url(Long.parseLong(oidUrl));
            } else {
                monitor.setOid2url(ERROR_TIME);
            }
            
            String fmt = req.getFmt();
            boolean isCache = false;
            boolean enableCache = AdConfig.getInstance().isEnableVideoCache();
            String tmpFmt = null;
            String tmpBR = null;
            int codeFormat = 0;
            int codeRate = 0;
            String cachePath = null;
            AdVideoItem adVideoItem = null;
            
            tmpFmt = lView.getId();
            tmpBR = lView.getBr();
            
            // A non-numeric format or rate leaves 0 in the video item.
            if (Utils.isNumeric(tmpFmt)) {
                codeFormat = Integer.parseInt(tmpFmt);
            }
            if (Utils.isNumeric(tmpBR)) {
                codeRate = Integer.parseInt(tmpBR);
            }

            // Each item with a vid gets an AdVideoItem and a CacheHit record; null items and items
            // without a vid get neither. With caching on and a cache file name, the only URL is
            // the cache path. Otherwise the item uses the download file name, its own URL list, cs
            // as file size when numeric, and the parsed format and rate.
            for (AdItem adItem : adArray) {
                if (adItem != null) {
                    String tmpVid = adItem.getVid();
                    if (tmpVid != null) {
                        cachePath = AdVideoCache.getCacheFileName(tmpVid, fmt);
                        adVideoItem = new AdVideoItem(tmpVid, fmt);
                        adVideoItem.setDuration(adItem.getDuration());
                        if (enableCache && cachePath != null) {
                            adVideoItem.setSavePath(cachePath);
                            ArrayList<String> videoCacheUrlList = new ArrayList<String>();
                            videoCacheUrlList.add(cachePath);
                            adVideoItem.setUrlList(videoCacheUrlList);
                            adVideoItem.setIsCache(true);
                            
                            isCache = true;
                        } else {
                            cachePath = AdVideoCache.getVideoFileName(tmpVid, fmt);
                            String csStr = adItem.getCs();
                            if (Utils.isNumeric(csStr)) {
                                long cs = Long.parseLong(csStr);
                                adVideoItem.setFileSize(cs);
                            }
                            adVideoItem.setSavePath(cachePath);
                            adVideoItem.setUrlList(adItem.getUrlList());
                            adVideoItem.setCodeFormat(codeFormat);
                            adVideoItem.setCodeRate(codeRate);
                            adVideoItem.setIsCache(false);
                            
                            isCache = false;
                        }
                        adItem.setAdVideoItem(adVideoItem);
                        CacheHit cacheHit = new CacheHit(tmpVid, fmt, isCache);
                        monitor.getVideoCacheStat().addCacheHit(cacheHit);
                    }
                }
            }
        } else {
            return null;
        }
        return res;
    }
    
    // 使用vmind获取广告视频vid和url
    public AdResponse getvMind(String videoDuration, AdResponse res, AdItem[] adArray) {
        long start, end;
        boolean hasCacheAd = false;
        
        // adArray must be non-null (doRequest enforces this with EC202), and each element must be
        // non-null because getVid is called without a check.
        int adLen = adArray.length;
        ArrayList<String> adVidList = new ArrayList<String>();
        String fmt = req.getFmt();
        boolean isCache = false;
        boolean enableCache = AdConfig.getInstance().isEnableVideoCache();
        String tmpFmt = null;
        String tmpBR = null;
        
        String cachePath = null;
        AdVideoItem adVideoItem = null;
        
        for (int i = 0; i < adLen; i++) {
            AdItem adItem = adArray[i];
            String tmpVid = adItem.getVid();
            if (tmpVid != null) {
                cachePath = AdVideoCache.getCacheFileName(tmpVid, fmt);
                // A cached item is complete here and is not sent to VidInfo; the rest are queued
                // in adVidList.
                if (enableCache && cachePath != null) {
                    adVideoItem = new AdVideoItem(tmpVid, fmt);
                    adVideoItem.setDuration(adItem.getDuration());
                    adVideoItem.setSavePath(cachePath);
                    ArrayList<String> videoCacheUrlList = new ArrayList<String>();
                    videoCacheUrlList.add(cachePath);
                    adVideoItem.setUrlList(videoCacheUrlList);
                    adVideoItem.setIsCache(true);
                    
                    adItem.setAdVideoItem(adVideoItem);
                    
                    hasCacheAd = true;
                    isCache = true;
                } else {
                    adVidList.add(tmpVid);
                    isCache = false;
                }
                CacheHit cacheHit = new CacheHit(tmpVid, fmt, isCache);
                monitor.getVideoCacheStat().addCacheHit(cacheHit);
            }
        }
        
        if (adVidList.size() > 0) {
            ArrayList<VidInfo.UrlItem> urlItemList = null;
            // oid2url stays ERROR_TIME unless the lookup returns at least one URL item, in which
            // case it becomes the lookup's elapsed time.
            monitor.setOid2url(ERROR_TIME);
            start = System.currentTimeMillis();
            String advid = TextUtils.join("|", adVidList);
            VidInfo adInfo = new VidInfo(req, advid);
            end = System.currentTimeMillis();
            
            urlItemList = adInfo.getUrlItemList();
            if (urlItemList != null && urlItemList.size() != 0) {
                monitor.setOid2url(end - start);
                tmpFmt = adInfo.getCodeFormat();
                tmpBR = adInfo.getCodeRate();
                
                int codeFormat = 0;
                int codeRate = 0;
                
                if (Utils.isNumeric(tmpFmt)) {
                    codeFormat = Integer.parseInt(tmpFmt);
                }
                if (Utils.isNumeric(tmpBR)) {
                    codeRate = Integer.parseInt(tmpBR);
                }

                // Each item takes the first UrlItem with the same vid. Items without a match keep
                // the AdVideoItem they already had (the cached ones) or none, and an item with a
                // null vid never matches.
                for (int i = 0; i < adLen; i++) {
                    AdItem adItem = adArray[i];
                    String tmpVid = adItem.getVid();
                    
                    for (VidInfo.UrlItem tmpItem : urlItemList) {
                        if (!tmpItem.getVid().equals(tmpVid)) {
                            continue;
                        }
                        
                        adVideoItem = new AdVideoItem(tmpVid, fmt);
                        String clF = tmpItem.getFileSize();
                        if (Utils.isNumeric(clF)) {
                            long fileSize = Long.parseLong(clF);
                            adVideoItem.setFileSize(fileSize);
                        }
                        cachePath = AdVideoCache.getVideoFileName(tmpVid, fmt);
                        adVideoItem.setSavePath(cachePath);
                        adVideoItem.setUrlList(tmpItem.getUrlList());
                        adVideoItem.setCodeFormat(codeFormat);
                        adVideoItem.setCodeRate(codeRate);
                        adVideoItem.setDuration(adItem.getDuration());
                        adVideoItem.setIsCache(false);
                        
                        adItem.setAdVideoItem(adVideoItem);
                        break;
                    }
                }
            } else {
                // An empty VidInfo result fails the request with EC203 only when no item was
                // cached; otherwise the cached ads are returned alone.
                if (hasCacheAd == false) {
                    throw new AdException(new ErrorCode(ErrorCode.EC203,
                            ErrorCode.EC203_MSG));
                }
            }
        }
        res.setAdItemArray(adArray);
        return res;
    }
    
    /**
     * Uses only the first item, so adArray must hold at least one. An oid of 1 sends an empty
     * ping, records the oid and throws EC101. Otherwise the first URL is loaded through ImageCache
     * with the item's md5. If the image loads, it is attached and the response returned; with no
     * URL or no image, EC220 is thrown.
     */
    public AdResponse getPauseAd(AdResponse res, AdItem[] adArray) {
        long start, end;
        AdItem pauseAdItem = adArray[0];
        if (pauseAdItem.getOid() == 1) {
            AdPing.getInstance().doEmptyPing(res, pauseAdItem);
            monitor.addOid(String.valueOf(pauseAdItem.getOid()));
            throw new AdException(new ErrorCode(ErrorCode.EC101, ErrorCode.EC101_MSG));
        }
        Bitmap pauseAdImage = null;
        // oid2img stays -1 unless the image loads, and is then replaced by the load time.
        monitor.setOid2img(-1);
        start = System.currentTimeMillis();
        ArrayList<String> urlList = pauseAdItem.getUrlList();
        if (urlList != null && urlList.size() > 0) {
            String imgUrl = urlList.get(0);
            String md5 = pauseAdItem.getMd5();
            pauseAdImage = ImageCache.loadImage(imgUrl, md5);
            end = System.currentTimeMillis();
            if (pauseAdImage != null) {
                monitor.setOid2img(end - start);
                pauseAdItem.setPauseAdImage(pauseAdImage);
                res.setAdItemArray(adArray);
                return res;
            }
        }
        throw new AdException(new ErrorCode(ErrorCode.EC220,
                ErrorCode.EC220_MSG));
    }
    
    /**
     * True only for pu values 2 and 6; a null req gives false.
     */
    private boolean isVip() {
        if (req != null) {
            if (req.getPu() == 2 || req.getPu() == 6) {
                return true;
            }
        }
        return false;
    }
    
    public AdRequestListener getAdRequestListener() {
        return requestListener;
    }
    
    public void setRequestListener(AdRequestListener listener) {
        this.requestListener = listener;
    }
    
    /**
     * Only sets the flag; a lookup already running still completes, and doRequest returns null at
     * its next checkpoint.
     */
    public void cancel() {
        canceledStatus = true;
    }
    
    public boolean isCanceled() {
        return canceledStatus;
    }
    
    /**
     * Null unless doRequest has run without the adaptor.
     */
    public AidInfo getAidInfo() {
        return aidInfo;
    }
    
    public String getVid() {
        return vid;
    }
    
    public String getCid() {
        return cid;
    }
    
    public int getType() {
        return type;
    }

    public AdRequest getAdRequest() {
        return req;
    }
}
