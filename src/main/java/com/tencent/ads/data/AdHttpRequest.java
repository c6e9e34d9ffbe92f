/*
 * Holds the settings of one GET request. The URL is fixed at construction. User agent, cookie,
 * parameter map and two flags are optional and set afterwards. The type only stores values and
 * checks none of them.
 */
package com.tencent.ads.data;

import java.util.Map;

/**
 * One GET request for an XML reply, as InternetService.httpGetXml sends it.
 */
public class AdHttpRequest {
    private String url;
    private String ua;
    private String cookie;
    /**
     * Null unless setDataMap is called; the map is kept by reference, so later changes to it are
     * seen by whoever reads it.
     */
    private Map<String, String> dataMap;
    /**
     * Both flags default to false.
     */
    private boolean needEncryptData;
    private boolean needRetryParam;

    public AdHttpRequest(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getUa() {
        return ua;
    }

    public void setUa(String ua) {
        this.ua = ua;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public Map<String, String> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isNeedEncryptData() {
        return needEncryptData;
    }

    public void setNeedEncryptData(boolean needEncryptData) {
        this.needEncryptData = needEncryptData;
    }

    public boolean isNeedRetryParam() {
        return needRetryParam;
    }

    public void setNeedRetryParam(boolean needRetryParam) {
        this.needRetryParam = needRetryParam;
    }
}
