/*
 * Serializable record pairing a URL to report with an int report time and a flag saying whether it
 * has been reported. Every new item starts unreported.
 */
package com.tencent.ads.data;

import java.io.Serializable;

public class ReportItem implements Serializable {
    private static final long serialVersionUID = 5592076173502819895L;
    private String url;				//需要上报的url
    private int reportTime;		 	//上报的时间
    private boolean isPinged;    	//是否已经被pinged,true 已上报

    public ReportItem(String url,int reportTime){
        this.url = url;
        this.reportTime = reportTime;
        this.isPinged = false;
    }
    public String getUrl() {
        return url;
    }

    public int getReportTime() {
        return reportTime;
    }

    public boolean isPinged() {
        return isPinged;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReportTime(int reportTime) {
        this.reportTime = reportTime;
    }

    public void setPinged(boolean isPinged) {
        this.isPinged = isPinged;
    }

    @Override
    public String toString() {
        // Example: time 15 and url u print as "ReportItem[15-->u]".
        return new StringBuilder("ReportItem[").append(reportTime).append("-->").append(url).append("]").toString();
    }
}
