/*
 * Mutable holder for one video's playback data. Vid and definition are fixed at construction.
 * URLs, duration, bitrate, format, file size, cache flag and save path are filled in later through
 * setters. It has no logic of its own.
 */
package com.tencent.ads.data;

import java.util.ArrayList;

public class AdVideoItem {
    private int duration;					//时长
    private int codeRate;					//码率
    private int codeFormat;					//编码格式
    private String vid;
    private String definition;
    /**
     * Null until setUrlList is called. The getter hands out the stored list itself, so changes
     * made by a caller show up here.
     */
    private ArrayList<String> urlList;
    private long fileSize;				//文件大小

    private boolean isCache;				//视频资源是否已缓存
    private String savePath;				//保存的路径

    /**
     * Only vid and definition are set here. The int and long fields start at 0, isCache starts at
     * false, and urlList and savePath start at null.
     */
    public AdVideoItem(String vid,String fmt) {
        this.vid = vid;
        this.definition = fmt;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }

    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(ArrayList<String> urlList) {
        this.urlList = urlList;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCodeRate() {
        return codeRate;
    }

    public void setCodeRate(int codeRate) {
        this.codeRate = codeRate;
    }

    public int getCodeFormat() {
        return codeFormat;
    }

    public void setCodeFormat(int codeFormat) {
        this.codeFormat = codeFormat;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isCache() {
        return isCache;
    }

    public void setIsCache(boolean isCache) {
        this.isCache =isCache;
    }
}
