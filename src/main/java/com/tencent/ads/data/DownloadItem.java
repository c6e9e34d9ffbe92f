/*
 * Holds one ad's download settings: package name, version code, channel id and two auto flags. The
 * parser fills them one by one and the download code reads them; nothing is checked.
 */
package com.tencent.ads.data;

/**
 * Download settings of an ad item, read from the plugins of its rich data.
 */
public class DownloadItem {
    private String pname;
    /**
     * Callers can compare against -1 to tell that no code was set; any parsed value replaces it.
     */
    private int versionCode = -1;   // unset, as in AdDownloader's default
    private String channelId;
    /**
     * Both auto flags default to false.
     */
    private boolean autoDownload;
    private boolean autoInstall;

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public boolean isAutoDownload() {
        return autoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        this.autoDownload = autoDownload;
    }

    public boolean isAutoInstall() {
        return autoInstall;
    }

    public void setAutoInstall(boolean autoInstall) {
        this.autoInstall = autoInstall;
    }
}
