/*
 * Holds one pending report request (target URL, form data or a JSON body, retry count and flags)
 * and turns it into a single string and back for storage. persistence() joins repeatCount, url and
 * isLivep, plus json when the event is a JSON post, with PERSISTENCE_SEP between them, and
 * recovery() splits that string back into a new event. Only those four values survive the round
 * trip; data, failKey and needEncryptData come back as their defaults.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.utility.Utils;

import java.util.Map;

public class ReportEvent {

    /**
     * Separator between fields in persistence() and the split pattern used by recovery(); field
     * order is repeatCount, url, isLivep, then optional json.
     */
    private static final String PERSISTENCE_SEP = "tencent_ads_reportevent";
    private String url;
    private Map<String, String> data;
    private int repeatCount;
    private String json;
    private String failKey;
    private boolean isPostDp3;
    private boolean isLivep;
    private boolean needEncryptData;

    public ReportEvent() {
        init();
    }

    /**
     * Retries start at zero; addRepeatCount() raises the count by one per call and
     * setRepeatCount() overwrites it.
     */
    private void init() {
        repeatCount = 0;
    }

    public String getUrl() {
        return url;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public Map<String, String> getData() {
        return data;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getJson() {
        return json;
    }

    /**
     * Giving a JSON body also flags the event as a JSON post, which is what makes persistence()
     * append json and what isPostDp3() reports.
     */
    public void setJson(String json) {
        this.json = json;
        this.isPostDp3 = true;
    }

    public String getFailKey() {
        return failKey;
    }

    public void setFailKey(String failKey) {
        this.failKey = failKey;
    }

    public boolean isPostDp3() {
        return isPostDp3;
    }

    public void addRepeatCount() {
        repeatCount++;
    }

    public boolean isLivep() {
        return isLivep;
    }

    public void setLivep(boolean isLivep) {
        this.isLivep = isLivep;
    }

    public boolean isNeedEncryptData() {
        return needEncryptData;
    }

    public void setNeedEncryptData(boolean needEncryptData) {
        this.needEncryptData = needEncryptData;
    }

    /**
     * Example: repeatCount 2, url "u", isLivep false and no JSON gives "2" + SEP + "u" + SEP +
     * "false"; a JSON post adds SEP + json as a fourth field.
     */
    public String persistence() {
        StringBuilder builder = new StringBuilder();
        builder.append(repeatCount).append(PERSISTENCE_SEP).append(url)
                .append(PERSISTENCE_SEP).append(isLivep);
        if (isPostDp3) {
            builder.append(PERSISTENCE_SEP).append(json.toString());
        }
        return builder.toString();
    }

    /**
     * Returns null for an empty record or one with fewer than three fields; a non-numeric first
     * field leaves repeatCount at 0.
     */
    public static ReportEvent recovery(String record) {
        if (TextUtils.isEmpty(record)) {
            return null;
        }
        String[] arr = record.split(PERSISTENCE_SEP);
        if (arr.length < 3) {
            return null;
        }
        ReportEvent event = new ReportEvent();
        if (Utils.isNumeric(arr[0])) {
            event.repeatCount = Integer.parseInt(arr[0]);
        }
        event.url = arr[1];
        // Only the exact text "true" sets the flag; anything else reads as false.
        event.isLivep = "true".equals(arr[2]);
        // A fourth field exists only when the event was a JSON post, so its presence restores both
        // json and the isPostDp3 flag.
        if (arr.length > 3) {
            event.isPostDp3 = true;
            event.json = arr[3];
        }
        return event;
    }
}
