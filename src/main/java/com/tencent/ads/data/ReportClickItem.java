/*
 * Serializable record of one click-report URL with a report type and a click type. toString
 * renders both types as short codes before the URL.
 */
package com.tencent.ads.data;

import java.io.Serializable;

public class ReportClickItem implements Serializable {
    private static final long serialVersionUID = 6687233265038780146L;
    private int mClickType;					// 广告点击类型
    /**
     * Defaults to 1, so an item from the no-arg constructor prints as API.
     */
    private int mReportType = 1;				// 上报类型
    private String mUrl;					// 上报的url

    public ReportClickItem() {

    }

    public ReportClickItem(String url, int reportType, int clickType) {
        this.mUrl = url;
        this.mReportType = reportType;
        this.mClickType = clickType;
    }

    public void setClickType(int clickType) {
        this.mClickType = clickType;
    }

    public int getClickType() {
        return mClickType;
    }
    public void setReportType(int reportType) {
        this.mReportType = reportType;
    }

    public int getReportType() {
        return mReportType;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        // Example: report type 2, click type 1 and url u give "ReportClickItem[SDK-MP->u".
        // Unlisted values print as U and NP.
        StringBuilder sb = new StringBuilder("ReportClickItem[");
        if (mReportType == 1) {
            sb.append("API");
        } else if (mReportType == 2) {
            sb.append("SDK");
        } else {
            sb.append("U");
        }
        sb.append("-");
        if (mClickType == 1) {
            sb.append("MP");
        } else if (mClickType == 2) {
            sb.append("LP");
        } else {
            sb.append("NP");
        }
        sb.append("->").append(mUrl);
        return sb.toString();
    }
}
