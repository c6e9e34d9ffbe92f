/*
 * Records, for one ad video and format, whether it came from the local cache. toJson turns that
 * record into a JSON object for a statistics report.
 */
package com.tencent.ads.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Whether one ad video was served from the local video cache, for VideoCacheStat's report.
 */
public class CacheHit {
    private String vid;
    private String fmt;
    private boolean isCache;

    public CacheHit(String vid, String fmt, boolean isCache) {
        this.vid = vid;
        this.fmt = fmt;
        this.isCache = isCache;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("vid", vid);
            json.put("fmt", fmt);
            // The flag is written as the string "true" or "false", not as a JSON boolean.
            json.put("isCache", String.valueOf(isCache));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
