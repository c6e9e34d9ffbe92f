/*
 * Collects timings, identifiers and flags for one ad request as string values in dataMap, then
 * turns them into one JSON report. Callers fill it through the setters while AdLoad and playback
 * run. init restarts the request clock and clears the per-ad stats, the ad index and the cache
 * stats, but keeps dataMap, requestId and startFbt. toJsonObject merges dataMap with per-item
 * AdMediaItemStat values up to currentAdIndex, the VideoCacheStat and the extra map.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.VideoCacheStat;
import com.tencent.ads.utility.AdVideoCache;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMonitor {
    /**
     * Separator for fields that hold one value per ad.
     */
    private static final String SUFFIX = ",";
    private long startFbt;
    private long startReqTime;
    private String requestId;
    /**
     * Keys are the field names reported under adStat; each setter overwrites its key, so the last
     * write wins.
     */
    private Map<String, Object> dataMap = new HashMap<String, Object>();
    private AdMediaItemStat[] adItemStats;
    private int currentAdIndex;
    private Map<String, String> extra;
    private VideoCacheStat videoCacheStat;
    
    /**
     * Must run before a new request is timed, since setFinishPlayTime measures from startReqTime.
     */
    public void init() {
        this.startReqTime = System.currentTimeMillis();
        adItemStats = null;
        currentAdIndex = 0;
        videoCacheStat = null;
    }
    
    public String getRequestId() {
        return requestId;
    }
    
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
    
    public void setVid2aid(long vid2aid) {
        dataMap.put("vid2aid", String.valueOf(vid2aid));
    }
    
    public void setAid2oid(long aid2oid) {
        dataMap.put("aid2oid", String.valueOf(aid2oid));
    }
    
    public void setOid2url(long oid2url) {
        dataMap.put("oid2url", String.valueOf(oid2url));
    }
    
    /**
     * Setters that skip empty input leave any earlier value for that key in place.
     */
    public void setMerge(String merged) {
        if (!TextUtils.isEmpty(merged))
            dataMap.put("merged", merged);
    }
    
    public void setOid2img(long oid2img) {
        dataMap.put("oid2img", String.valueOf(oid2img));
    }
    
    public void setIsskip(boolean isskip) {
        if (isskip)
            dataMap.put("isskip", "1");
        else
            dataMap.put("isskip", "0");
    }
    
    public void setAid(String aid) {
        if (!TextUtils.isEmpty(aid))
            dataMap.put("adid", aid);
    }
    
    public void setAdaptor(boolean adaptor) {
        if (adaptor) {
            dataMap.put("adaptor", "1");
        } else {
            dataMap.put("adaptor", "0");
        }
    }
    
    public void setMovieId(String movieId) {
        if (!TextUtils.isEmpty(movieId))
            dataMap.put("mvid", movieId);
    }
    
    public void setPu(int pu) {
        dataMap.put("pu", String.valueOf(pu));
    }
    
    public void setCoverid(String coverid) {
        if (!TextUtils.isEmpty(coverid))
            dataMap.put("coverid", coverid);
    }
    
    /**
     * set the tpid
     * @param tpid
     */
    public void setTpid(String tpid) {
        if (!TextUtils.isEmpty(tpid))
            dataMap.put("tpid", tpid);
    }
    
    /**
     * 设置广告对应的视频时长
     */
    public void setVideoDuration(long videoDuration) {
        dataMap.put("videoDuration", String.valueOf(videoDuration));
    }
    
    public void setExtraMap(Map<String, String> map) {
        this.extra = map;
    }
    
    /**
     * Any other type leaves adtype as it was.
     */
    public void setAdType(int type) {
        if (type == AdView.TYPE_LOADING) {
            dataMap.put("adtype", AdParam.AD_TYPE_LOADING_VALUE);
        } else if (type == AdView.TYPE_PAUSE) {
            dataMap.put("adtype", AdParam.AD_TYPE_PAUSE_VALUE);
        } else if (type == AdView.TYPE_POSTROLL) {
            dataMap.put("adtype", AdParam.AD_TYPE_POSTROLL_VALUE);
        }
    }
    
    /**
     * ec must be non-null, since getCode is called on it directly.
     */
    public void setErrorCode(ErrorCode ec) {
        dataMap.put("errorcode", String.valueOf(ec.getCode()));
    }
    
    public void setStartReqTime(long startReqTime) {
        this.startReqTime = startReqTime;
    }
    
    public void setStartFbt() {
        startFbt = System.currentTimeMillis();
    }
    
    /**
     * Records time to first frame only once, and only after setStartFbt has run. For example, a
     * start of 1000 and a call at 1350 store "350"; later calls are ignored.
     */
    public void setFbt() {
        if (startFbt > 0 && !dataMap.containsKey("videofbt")) {
            dataMap.put("videofbt", String.valueOf(System.currentTimeMillis() - startFbt));
        }
    }
    
    /**
     * adtt is measured from startReqTime, which is set by init or setStartReqTime.
     */
    public void setFinishPlayTime(long endTime) {
        long adtt = endTime - startReqTime;
        dataMap.put("adtt", String.valueOf(adtt));
    }
    
    public void setAdQualityArray(AdMediaItemStat[] aqs) {
        adItemStats = aqs;
    }
    
    public void setCurrentAdIndex(int index) {
        this.currentAdIndex = index;
    }
    
    /**
     * Appends to any earlier value: "5" followed by "7" gives "5,7".
     */
    public void addOid(String oid) {
        Object oidValue = dataMap.get("oid");
        if (oidValue != null) {
            dataMap.put("oid", oidValue + SUFFIX + oid);
        } else {
            dataMap.put("oid", oid);
        }
    }
    
    /**
     * Created on first access, so the report includes videoCache only after some caller has
     * requested it.
     */
    public VideoCacheStat getVideoCacheStat() {
        if (videoCacheStat == null) {
            videoCacheStat = new VideoCacheStat();
        }
        return videoCacheStat;
    }
    
    /**
     * Builds one object with mediaItemsStat, adStat, data, configversion, and optionally
     * videoCache and appExtParam. Any exception is printed and null is returned.
     */
    public JSONObject toJsonObject() {
        try {
            JSONObject jo = new JSONObject();
            JSONArray ja = null;
            // The oids of addOid and of the items go into the report only, so a second call does
            // not repeat the item oids.
            String oids = null;
            // Only items up to currentAdIndex are reported: with three items and index 1, the
            // first two are reported. Null entries still advance the index.
            if (adItemStats != null && adItemStats.length > 0) {
                ja = new JSONArray();
                int index = 0;
                StringBuilder videottBuilder = new StringBuilder();
                StringBuilder videoptBuilder = new StringBuilder();
                StringBuilder pageviewcostBuilder = new StringBuilder();
                StringBuilder pageloadcostBuilder = new StringBuilder();
                StringBuilder vidBuilder = new StringBuilder();
                StringBuilder oidBuilder = new StringBuilder();
                // Oids from addOid come first, then the item oids: "5" with items 11 and 12 gives
                // "5,11,12".
                if (dataMap.get("oid") != null) {
                    oidBuilder.append(dataMap.get("oid")).append(SUFFIX);
                }
                for (AdMediaItemStat aq : adItemStats) {
                    if (aq != null) {
                        if (index <= currentAdIndex) {
                            videottBuilder.append(aq.getVideott()).append(SUFFIX);
                            videoptBuilder.append(aq.getVideopt()).append(SUFFIX);
                            pageviewcostBuilder.append(aq.getPageViewCost()).append(SUFFIX);
                            pageloadcostBuilder.append(aq.getPageLoadCost()).append(SUFFIX);
                            vidBuilder.append(aq.getVid()).append(SUFFIX);
                            oidBuilder.append(aq.getOid()).append(SUFFIX);
                            
                            JSONObject item = aq.toJsonObject();
                            if (item != null) {
                                ja.put(item);
                            }
                        }
                    }
                    index++;
                }
                // Each value was followed by a comma, so one trailing character is trimmed from
                // every non-empty builder.
                if (videottBuilder.length() > 0)
                    videottBuilder.deleteCharAt(videottBuilder.length() - 1);
                if (videoptBuilder.length() > 0)
                    videoptBuilder.deleteCharAt(videoptBuilder.length() - 1);
                if (pageviewcostBuilder.length() > 0)
                    pageviewcostBuilder.deleteCharAt(pageviewcostBuilder.length() - 1);
                if (pageloadcostBuilder.length() > 0)
                    pageloadcostBuilder.deleteCharAt(pageloadcostBuilder.length() - 1);
                if (oidBuilder.length() > 0)
                    oidBuilder.deleteCharAt(oidBuilder.length() - 1);
                if (vidBuilder.length() > 0)
                    vidBuilder.deleteCharAt(vidBuilder.length() - 1);
                
                // Unlike oid, these per-item fields are written into dataMap itself and replace
                // the values of any earlier call.
                dataMap.put("videopt", videoptBuilder.toString());
                dataMap.put("videott", videottBuilder.toString());
                dataMap.put("pageviewcost", pageviewcostBuilder.toString());
                dataMap.put("pageloadcost", pageloadcostBuilder.toString());
                oids = oidBuilder.toString();
                dataMap.put("vid", vidBuilder.toString());
            }
            
            Map<String, Object> tmpMap = new HashMap<String, Object>(dataMap);
            if (oids != null) {
                tmpMap.put("oid", oids);
            }
            JSONObject params = new JSONObject(tmpMap);

            if (ja != null && ja.length() > 0) {
                jo.put("mediaItemsStat", ja);
            }
            jo.put("adStat", params);
            jo.put("data", Utils.getUserData());
            jo.put("configversion", AdConfig.getInstance().getVersion());
            
            // Cache totals are read from AdVideoCache at report time, not when hits were recorded.
            if (videoCacheStat != null) {
                videoCacheStat.setTotalNumber(AdVideoCache.getTotalNumber());
                videoCacheStat.setOldestCacheTimestamp(AdVideoCache.getOldestCacheTimestamp());
                jo.put("videoCache", videoCacheStat.toJson());
            }
            if (extra != null) {
                Map<String, String> tmpExtra = new HashMap<String, String>(extra);
                // The null key is dropped from a copy, since JSONObject's map constructor rejects
                // null keys, and the caller's map is left unchanged.
                if (tmpExtra.containsKey(null)) {
                    tmpExtra.remove(null);
                }
                // appExtParam is added only when at least one entry remains.
                if(tmpExtra.size()>0){
                    JSONObject ext = new JSONObject(tmpExtra);
                    jo.put("appExtParam", ext);
                }
            }
            return jo;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
