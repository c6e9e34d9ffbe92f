/*
 * Carries one ad's fields from the parser to the code that plays, reports and clicks it. Apart
 * from isClicked, every member is a plain getter or setter with no checks. Report, click and
 * download data are stored as the arrays and objects the setters were given. adVideoItem links the
 * item to its playable form.
 */
package com.tencent.ads.data;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * One ad of the ad list, as VideoInfo parses it from an item node.
 */
public class AdItem {
    /**
     * Zero until setOid is called.
     */
    private long oid;
    private String vid;
    private String cs;
    private int duration;
    private String clickUrl;
    private ReportItem reportItem;
    /**
     * These arrays are stored as given and stay null when no setter ran, so check for null before
     * iterating.
     */
    private ReportItem[] reportUrlOther;
    private ReportItem[] reportSdkItem;
    private ReportClickItem[] reportClickItems;
    /**
     * Written by setWidth and setHeight only; no getter reads them back.
     */
    private int width;
    private int height;
    private String md5;
    /**
     * Raw value from the parser; isClicked treats only the exact string "1" as not clickable.
     */
    private String noClick;
    private String controlParams;
    /**
     * Kept by reference, so edits to the returned list change this item.
     */
    private ArrayList<String> urlList;
    private int lcount;
    private String openUrlType;
    private String clickTextDesc;
    private String middlePageJsonUrl;
    /**
     * Set independently of downloadItem, so either can be present without the other.
     */
    private boolean isDownload;
    private DownloadItem downloadItem;
    private AdVideoItem adVideoItem;
    /**
     * The bitmap is held for as long as this item is referenced; nothing here recycles it.
     */
    private Bitmap pauseAdImage;

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getCs() {
        return cs;
    }

    public void setCs(String cs) {
        this.cs = cs;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public ReportItem getReportItem() {
        return reportItem;
    }

    public void setReportItem(ReportItem reportItem) {
        this.reportItem = reportItem;
    }

    public ReportItem[] getReportUrlOther() {
        return reportUrlOther;
    }

    public void setReportUrlOther(ReportItem[] reportUrlOther) {
        this.reportUrlOther = reportUrlOther;
    }

    public ReportItem[] getReportSdkItem() {
        return reportSdkItem;
    }

    public void setReportSdkItem(ReportItem[] reportSdkItem) {
        this.reportSdkItem = reportSdkItem;
    }

    public ReportClickItem[] getReportClickItems() {
        return reportClickItems;
    }

    public void setReportClickItems(ReportClickItem[] reportClickItems) {
        this.reportClickItems = reportClickItems;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    /**
     * The ad takes a click unless its no_click value is "1".
     */
    public boolean isClicked() {
        // Null, empty or any other value counts as clickable, e.g. "0" or null give true and "1"
        // gives false; putting the constant first keeps a null value from throwing.
        return !"1".equals(noClick);
    }

    public void setNoClick(String noClick) {
        this.noClick = noClick;
    }

    public String getControlParams() {
        return controlParams;
    }

    public void setControlParams(String controlParams) {
        this.controlParams = controlParams;
    }

    public ArrayList<String> getUrlList() {
        return urlList;
    }

    public void setUrlList(ArrayList<String> urlList) {
        this.urlList = urlList;
    }

    public int getLcount() {
        return lcount;
    }

    public void setLcount(int lcount) {
        this.lcount = lcount;
    }

    public String getOpenUrlType() {
        return openUrlType;
    }

    public void setOpenUrlType(String openUrlType) {
        this.openUrlType = openUrlType;
    }

    public String getClickTextDesc() {
        return clickTextDesc;
    }

    public void setClickTextDesc(String clickTextDesc) {
        this.clickTextDesc = clickTextDesc;
    }

    public String getMiddlePageJsonUrl() {
        return middlePageJsonUrl;
    }

    public void setMiddlePageJsonUrl(String middlePageJsonUrl) {
        this.middlePageJsonUrl = middlePageJsonUrl;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public void setIsDownload(boolean isDownload) {
        this.isDownload = isDownload;
    }

    public DownloadItem getDownloadItem() {
        return downloadItem;
    }

    public void setDownloadItem(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
    }

    public AdVideoItem getAdVideoItem() {
        return adVideoItem;
    }

    public void setAdVideoItem(AdVideoItem adVideoItem) {
        this.adVideoItem = adVideoItem;
    }

    public Bitmap getPauseAdImage() {
        return pauseAdImage;
    }

    public void setPauseAdImage(Bitmap pauseAdImage) {
        this.pauseAdImage = pauseAdImage;
    }
}
