/*
 * Holds the result of one ad request: the originating AdRequest, the video and ad identifiers, the
 * ad type, and the AdItem array that AdPing reads when reporting. The constructor sets the request
 * and identifiers. Duration, preload, vip, flag and tpid are filled in later through setters, and
 * the identifiers and type can also be replaced.
 */
package com.tencent.ads.service;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.view.AdRequest;

public class AdResponse {
    private AdRequest req;
    private String vid;
    private String cid;
    private String aid;
    private String oaid;
    private int type;//广告类型
    private AdItem[] adItemArray;
    private int videoDuration;
    /**
     * Defaults to false; when true, getPingMap adds preload=1 to the report map.
     */
    private boolean isPreload = false;
    private String isVip;
    private String adFlag;

    private String tpid;

    public AdResponse(AdRequest req, String vid, String cid, String aid, String oaid, int type){
        this.req = req;
        this.vid = vid;
        this.cid = cid;
        this.aid = aid;
        this.oaid = oaid;
        this.type = type;
    }
    public AdRequest getAdRequest() {
        return req;
    }
    public String getVid() {
        return vid;
    }
    public String getCid(){
        return cid;
    }
    public String getAid(){
        return aid;
    }
    public String getOaid(){
        return oaid;
    }
    public AdItem[] getAdItemArray(){
    	// A null array is replaced by an empty one, so callers can always read its length;
    	// setAdItemArray(null) brings this case back.
    	if(adItemArray == null){
    		adItemArray = new AdItem[0];
    	}
        return adItemArray;
    }
    public int getVideoDuration(){
        return videoDuration;
    }
    public int getType(){
    	return type;
    }
    public void setVid(String vid){
        this.vid = vid;
    }
    public void setCid(String cid){
        this.cid = cid;
    }
    public void setAid(String aid){
        this.aid = aid;
    }
    public void setOaid(String oaid){
        this.oaid = oaid;
    }
    public void setAdItemArray(AdItem[] adItemArray){
        this.adItemArray = adItemArray;
    }
    public void setVideoDuration(int videoDuration){
        this.videoDuration  = videoDuration;
    }
    public boolean isPreload() {
        return isPreload;
    }

    public void setPreload(boolean isPreload) {
        this.isPreload = isPreload;
    }

    public String getIsVip() {
        return isVip;
    }

    public void setIsVip(String isVip) {
        this.isVip = isVip;
    }

    public String getAdFlag() {
        return adFlag;
    }
    public void setAdFlag(String adFlag) {
        this.adFlag = adFlag;
    }

	public String getTpid() {
		return tpid;
	}
	public void setTpid(String tpid) {
		this.tpid = tpid;
	}
	public void setType(int type) {
		this.type = type;
	}
    
}
