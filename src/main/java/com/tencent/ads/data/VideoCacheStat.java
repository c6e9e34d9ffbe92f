/*
 * Collects cache statistics (a total count, the oldest cache timestamp and a list of cache hits)
 * and serializes them into one JSON object through toJson, after the setters and addCacheHit have
 * filled them in.
 */
package com.tencent.ads.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCacheStat {

    private int totalNumber;
    private long oldestCacheTimestamp;

    private ArrayList<CacheHit> cacheHitList = new ArrayList<CacheHit>();

    public void setTotalNumber(int totalNumber) {
        this.totalNumber = totalNumber;
    }

    public void setOldestCacheTimestamp(long oldestCacheTimestamp) {
        this.oldestCacheTimestamp = oldestCacheTimestamp;
    }

    public void addCacheHit(CacheHit cacheHit) {
        cacheHitList.add(cacheHit);
    }

    /**
     * Both numbers are written as strings. The "cacheHits" key is left out when no hit was added,
     * while "currentCacheInfo" is always added unless a JSONException stops the filling, in which
     * case the partly built object is returned.
     */
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        try {
        	JSONArray cacheHitArray = new JSONArray();
        	for (CacheHit cacheHit : cacheHitList) {
                cacheHitArray.put(cacheHit.toJson());
			}
        	if (cacheHitArray.length() > 0) {
        		json.put("cacheHits", cacheHitArray);        		
			}
        	JSONObject cacheInfo = new JSONObject();
        	cacheInfo.put("totoalNumber", String.valueOf(totalNumber));
        	cacheInfo.put("oldestCacheTimestamp", String.valueOf(oldestCacheTimestamp));
			json.put("currentCacheInfo", cacheInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return json;
    }

}
