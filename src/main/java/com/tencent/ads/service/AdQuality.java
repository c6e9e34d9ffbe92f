/*
 * Times two phases of an ad page, mp and lp, each with a load duration and a stay duration taken
 * from System.currentTimeMillis. The AdPage.IAdQuality callbacks build on each other in the order
 * startLoadMp, endLoadMp, startLoadLp, endLoadLp, because each duration needs the previous
 * timestamp. exit closes whichever phase is still open. toJsonObject then exports the four
 * durations plus the shown time.
 */
package com.tencent.ads.service;

import com.tencent.ads.view.AdPage;

import org.json.JSONException;
import org.json.JSONObject;

public class AdQuality implements AdPage.IAdQuality {
    private long mpLoadDuration, lpLoadDuration;
    private long mpStayDuration, lpStayDuration;
    private long startLoadMp, endLoadMp, startLoadLp, endLoadLp;
    private long adDidShownTime;
    public long getMpLoadDuration(){
        return mpLoadDuration;
    }
    public long getShownDuration(){
        return mpStayDuration + mpLoadDuration + lpLoadDuration + lpStayDuration;
    }

    public void setAdDidShownTime(long adDidShownTime) {
        // Stored divided by 1000 and rounded half up, e.g. 2500 gives 3 and 2499 gives 2.
        this.adDidShownTime = Math.round(adDidShownTime / 1000F);
    }

    @Override
    public void endLoadMp() {
        // Only the first end after a start is counted; later calls keep the stored duration.
        if(mpLoadDuration == 0 && startLoadMp > 0){
            endLoadMp = System.currentTimeMillis();
            mpLoadDuration = endLoadMp - startLoadMp;
        }
    }
    @Override
    public void startLoadMp() {
        startLoadMp = System.currentTimeMillis();
    }
    @Override
    public void startLoadLp() {
        startLoadLp = System.currentTimeMillis();
        // mp stay runs from the end of the mp load to this call, and stays 0 if the mp load never
        // ended.
        if(endLoadMp > 0){
            mpStayDuration = startLoadLp - endLoadMp;
        }
    }

    @Override
    public void endLoadLp() {
        if(lpLoadDuration == 0 && startLoadLp > 0){
            endLoadLp = System.currentTimeMillis();
            lpLoadDuration = endLoadLp - startLoadLp;
        }
    }

    @Override
    public void exit() {
        // Only the first still-open phase, in order, is closed at the current time, with one
        // branch per call; e.g. exit during the lp load sets lpLoadDuration and leaves
        // lpStayDuration at 0.
        if(endLoadMp == 0 && startLoadMp > 0 && mpLoadDuration == 0){
            mpLoadDuration = System.currentTimeMillis() - startLoadMp;
        }else if(startLoadLp == 0 && endLoadMp > 0 && mpStayDuration == 0){
            mpStayDuration = System.currentTimeMillis() - endLoadMp;
        }else if(endLoadLp == 0 && startLoadLp > 0 && lpLoadDuration == 0){
            lpLoadDuration = System.currentTimeMillis() - startLoadLp;
        }else if(endLoadLp > 0 && lpStayDuration == 0){
            lpStayDuration = System.currentTimeMillis() - endLoadLp;
        }
    }
    public JSONObject toJsonObject() throws JSONException{
        JSONObject item = new JSONObject();
        item.put("adDidShownTime", adDidShownTime);
        item.put("mpLoadDuration", mpLoadDuration);
        item.put("mpStayDuration", mpStayDuration);
        item.put("lpLoadDuration", lpLoadDuration);
        item.put("lpStayDuration", lpStayDuration);
        return item;
    }
}
