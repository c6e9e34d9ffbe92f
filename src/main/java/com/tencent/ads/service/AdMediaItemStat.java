/*
 * Holds playback statistics for one ad item (vid, oid, videopt, videott) together with a list of
 * AdQuality landing records, and derives summed totals and a JSON block from them. AdMonitor reads
 * one of these per played ad when it builds its report.
 */
package com.tencent.ads.service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdMediaItemStat {
    private String vid;
    private long oid;
    private long videopt;
    private long videott;
    /**
     * addItem skips null records; the loops also skip null entries.
     */
    private ArrayList<AdQuality> mAQualities = new ArrayList<AdQuality>();
    
    public AdMediaItemStat() {}
    
    public AdMediaItemStat(String vid, long oid) {
        this.vid = vid;
        this.oid = oid;
    }
    
    public String getVid() {
        return vid;
    }
    
    public long getOid() {
        return oid;
    }
    
    public void setVid(String vid) {
        this.vid = vid;
    }
    
    public void setOid(long oid) {
        this.oid = oid;
    }
    
    public void addItem(AdQuality aq) {
        if (aq != null) {
            mAQualities.add(aq);
        }
    }
    
    public long getVideopt() {
        return videopt;
    }
    
    public void setVideopt(long videopt) {
        this.videopt = videopt;
    }
    
    public long getVideott() {
        return videott;
    }
    
    public void setVideott(long videott) {
        this.videott = videott;
    }
    
    /**
     * Sums the shown duration of every record; records of 1200 and 800 give 2000, and no records
     * give 0.
     */
    public long getPageViewCost() {
        long pageViewCost = 0;
        for (AdQuality aq : mAQualities) {
            if (aq != null) {
                pageViewCost += aq.getShownDuration();
            }
        }
        return pageViewCost;
    }
    
    /**
     * Sums each record's load duration in the same way; no records give 0.
     */
    public long getPageLoadCost() {
        long pageLoadCost = 0;
        for (AdQuality aq : mAQualities) {
            if (aq != null) {
                pageLoadCost += aq.getMpLoadDuration();
            }
        }
        return pageLoadCost;
    }
    
    /**
     * Returns null when no record yields JSON, so AdMonitor leaves this item out of
     * mediaItemsStat; vid and oid are written only alongside at least one record.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONArray ja = new JSONArray();
        for (AdQuality aq : mAQualities) {
            if (aq != null) {
                ja.put(aq.toJsonObject());
            }
        }
        if (ja.length() > 0) {
            JSONObject jo = new JSONObject();
            jo.put("vid", vid);
            jo.put("oid", oid);
            jo.put("landingStats", ja);
            return jo;
        }
        return null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("vid=").append(vid).append(",oid=").append(oid)
                .append("#").append(mAQualities);
        return sb.toString();
    }
    
}
