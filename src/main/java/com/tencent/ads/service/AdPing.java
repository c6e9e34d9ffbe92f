/*
 * Builds the query-parameter maps for the SDK's ad reports and sends each report by wrapping a URL
 * plus a map or JSON body in a ReportEvent that is passed to PingService. The static builders
 * gather SDK, app and device fields from SystemUtil and AdSetting, plus video and ad fields from
 * an AdRequest or AdResponse. The instance methods add step, time or error fields before sending.
 * Exposure reports in handlePing read the ReportItem objects of an AdResponse and set their pinged
 * flag, so each of those items goes out at most once however often playback calls in. Click and
 * exposure items can also go through Countly when both AdConfig and AppAdConfig enable it.
 */
package com.tencent.ads.service;

import android.text.TextUtils;

import com.tencent.ads.data.AdItem;
import com.tencent.ads.data.AdParam;
import com.tencent.ads.data.ReportClickItem;
import com.tencent.ads.data.ReportItem;
import com.tencent.ads.mma.mobile.tracking.api.Countly;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;
import com.tencent.ads.view.ErrorCode;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdPing{

    /**
     * Created eagerly when the class loads; the object has no fields, so all callers share one
     * stateless instance.
     */
    private static final AdPing mAdPing = new AdPing();
    /**
     * 实例化
     * @return AdPing
     */
    public static synchronized AdPing getInstance(){
        return mAdPing;
    }

    private AdPing(){}
    
	/**
	 * 生成公共的通用参数
	 * @param response 广告请求的响应对象
	 * @param lcount
	 * @return
	 */
    public static Map<String, String> getPingMap(AdResponse response, int lcount){
        // Response and request-extra fields are added only for a non-null response; with null, the
        // map holds just the SDK, app and device fields.
        Map<String, String> data = new HashMap<String, String>();
        data.put("pf", SystemUtil.getPf());
        data.put("lcount", String.valueOf(lcount));
        data.put("v", SystemUtil.getSdkVersion());
        data.put("ty", "web");
        data.put("openudid", SystemUtil.getOpenUdid());
        data.put("chid", AdSetting.CHID);
        data.put("pf", SystemUtil.getPf());
        data.put("appversion", SystemUtil.getAppVersionCode());
        
		if (response != null) {
			data.put("dura", String.valueOf(response.getVideoDuration()));
			data.put("vid", response.getVid());
			data.put("coverid", response.getCid());
			data.put("l", response.getAid());
			data.put("oadid", response.getOaid());
			data.put("tpid", response.getTpid());

			// 请求参数中的自定义拓展字段
			AdRequest req = response.getAdRequest();
			if (req != null && req.getOtherInfoMap() != null) {
				// Extra request fields replace any same-named key set above, such as vid or l;
				// preload is written after them, so it cannot be overridden by the extras.
				data.putAll(req.getOtherInfoMap());
			}

			if (response.isPreload()) {
				data.put("preload", "1");
			}
		}
        return data;
    }
    /**
     * Builds the map for request-stage reports; doStepPing100 passes the return code as aid, so
     * the l field then carries that code rather than an ad id.
     */
    public static Map<String, String> getLViewMap(AdRequest adRequest, String aid, String oaid, String vDuration) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("ty", "web");
        map.put("v", SystemUtil.getSdkVersion());
        map.put("l", aid);
        map.put("oadid", oaid);
        map.put("openudid", SystemUtil.getOpenUdid());
        map.put("adaptor", "0");
        map.put("chid", AdSetting.CHID);
        map.put("pf", SystemUtil.getPf());
        map.put("appversion", SystemUtil.getAppVersionCode());

        if (adRequest != null) {
			map.put("vid", adRequest.getVid());
			map.put("coverid", adRequest.getCid());
			map.put("tpid", adRequest.getTpid());
			map.put("dura", vDuration);
			// Only loading, pause and postroll requests get ad_type; any other type leaves the key
			// out.
			if (adRequest.getAdType() == AdView.TYPE_LOADING) {
				map.put("ad_type", AdParam.AD_TYPE_LOADING_VALUE);
            }else if(adRequest.getAdType() == AdView.TYPE_PAUSE){
                map.put("ad_type", AdParam.AD_TYPE_PAUSE_VALUE);
            }else if(adRequest.getAdType() == AdView.TYPE_POSTROLL){
                map.put("ad_type", AdParam.AD_TYPE_POSTROLL_VALUE);
			}
			if (adRequest.isPreload()) {
				map.put("preload", "1");
			}
			// 注：最后调用，否则被覆盖
			if (adRequest.getOtherInfoMap() != null) {
				map.putAll(adRequest.getOtherInfoMap());
			}
		}
        return map;
    }
    /**
     * Variant carrying live, dtype, defn, platform, clip and device fields and the adaptor as a
     * string, but no aid, oaid or duration.
     */
    public static Map<String, String> getLViewMap(AdRequest adRequest, int adaptor) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("ty", "web");
        data.put("clip", "1");
        data.put("device", SystemUtil.getDevice());
        data.put("from", AdParam.FROM_VALUE);
        data.put("v", SystemUtil.getSdkVersion());
        data.put("adaptor", String.valueOf(adaptor));
        data.put("openudid", SystemUtil.getOpenUdid());
        data.put("appversion", SystemUtil.getAppVersionCode());
        data.put("pf", SystemUtil.getPf());
        data.put("chid", AdSetting.CHID);

        if (adRequest != null) {
            data.put("vid", adRequest.getVid());
            data.put("live", String.valueOf(adRequest.getLive()));
            data.put("coverid", adRequest.getCid());
            data.put("dtype", adRequest.getDtype());
            data.put("defn", adRequest.getFmt());
            data.put("platform", adRequest.getPlatform());
            if (adRequest.getAdType() == AdView.TYPE_LOADING) {
                data.put("ad_type", AdParam.AD_TYPE_LOADING_VALUE);
            }else if(adRequest.getAdType() == AdView.TYPE_PAUSE){
                data.put("ad_type", AdParam.AD_TYPE_PAUSE_VALUE);
            }else if(adRequest.getAdType() == AdView.TYPE_POSTROLL){
                data.put("ad_type", AdParam.AD_TYPE_POSTROLL_VALUE);
            }
            if(adRequest.isPreload()){
                data.put("preload", "1");
            }
			// 注：最后调用，否则被覆盖
			if (adRequest.getOtherInfoMap() != null) {
				data.putAll(adRequest.getOtherInfoMap());
			}

			// Written after the extra map, so pt or pu cannot be overridden by request extras;
			// when CURRENT_APP is MUSIC a fixed pt of 6 is sent instead of the request's pu.
			if (AdSetting.CURRENT_APP == AdSetting.APP.MUSIC) {
				data.put("pt", "6");
			} else {
				data.put("pu", String.valueOf(adRequest.getPu()));
			}
		}
        return data;
    }
    public static Map<String, String> getClickMap(AdResponse response, int lcount){
        // Same map as getPingMap, with target also set to the response aid.
        Map<String, String> pingMap = getPingMap(response, lcount);
        if(response != null){
            pingMap.put("target", response.getAid());
        }
        return pingMap;
    }
    /**
     * 上报入口
     * @param response 请求响应对象
     * @param index 当前上报疑似第几条广告数据
     * @param position 视频播放时长
     * @param forceInnerPing 是否强制执行内部上报
     * @param isLastFrame 是否是最后一帧
     */
    public void handlePing(AdResponse response, int index, int position, boolean forceInnerPing, boolean isLastFrame){
    	// A null response or out-of-range index reports nothing; getAdItemArray never returns
    	// null, so the length check is always valid.
    	if (response == null || index < 0 || index >= response.getAdItemArray().length) {
    		return;
    	}
    	ReportItem reportItem = response.getAdItemArray()[index].getReportItem();
    	// 上报的时间点>=上报时间
    	if (position >= reportItem.getReportTime() || forceInnerPing || isLastFrame) {
    		if (!reportItem.isPinged()) {
    			// On the last frame an unsent item's time is raised to its report time, e.g.
    			// reportTime 15 and position 12 send t=15; this raised position is also passed to
    			// the third-party items below.
    			if (isLastFrame && position < reportItem.getReportTime()) {
    				position = reportItem.getReportTime();
				}
    			// 执行内部上报
    			doInnerPing(response, position, reportItem, index);
    		}
    	}
    	// Third-party items are checked on every call; doThirdPing applies its own time test and
    	// pinged flag, forceInnerPing does not reach them, and isLastFrame forces them out.
    	ReportItem[] reportItemArr = response.getAdItemArray()[index].getReportUrlOther();
    	for (int i = 0, len = reportItemArr.length; i < len; i++) {
    		reportItem = reportItemArr[i];
    		if (reportItem == null) {
				continue;
			}
    		// 第三方上报
    		doThirdPing(response, position, reportItem, isLastFrame);
    	}

    	/************************* 处理SDK统计点位 *****************************/
		if (AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma()) {
			ReportItem[] exposedSdkItems = response.getAdItemArray()[index].getReportSdkItem();
			for (ReportItem item : exposedSdkItems) {
				if (item == null || item.isPinged()) {
					continue;
				}
				if (position >= item.getReportTime() || isLastFrame) {
					// Marked before the URL check, so an item with an empty URL is dropped for
					// good rather than retested on every call.
					item.setPinged(true);
					if (TextUtils.isEmpty(item.getUrl())) {
						item.setPinged(true);
						continue;
					}
					SLog.d("onExposed! SDK " + item.getUrl());
					// The tracker is initialised with the current config before every exposure
					// call.
					Countly.sharedInstance().init(Utils.CONTEXT, AdConfig.getInstance().getMmaConfig());
					Countly.sharedInstance().onExpose(item.getUrl());
				}
			}
		}
    	
    }
    /**
     * 内部上报
     * @param response 广告响应对象
     * @param duration 视频播放时长
     * @param reportItem 待上报信息
     * @param index 当前上报疑似第几条广告数据
     */
    private void doInnerPing(AdResponse response, int duration, ReportItem reportItem, int index){
        if(response == null){
            return;
        }
        // The item is marked sent before the event is queued, so later handlePing calls skip it
        // whatever the send outcome; t carries the playback position and lcount comes from the
        // item at index.
        reportItem.setPinged(true);
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setLivep(true);//长时间上报
        Map<String, String> pingMap = getPingMap(response, response.getAdItemArray()[index].getLcount());
        pingMap.put("t", String.valueOf(duration));
        reportEvent.setUrl(reportItem.getUrl());
        reportEvent.setData(pingMap);
        reportEvent.setNeedEncryptData(true);
        PingService.getInstance().doPing(reportEvent);
    }
    private void doThirdPing(AdResponse response, int duration, ReportItem reportItem, boolean isExit){
        if(response == null){
            return;
        }
        // isExit forces the send regardless of time; the event gets an empty data map and, unlike
        // inner reports, no encryption flag.
        if (duration >= reportItem.getReportTime() || isExit) {
            if (!reportItem.isPinged()) {
                Map<String, String> pingMap = new HashMap<String, String>();
                String reportUrl = reportItem.getUrl();
                reportItem.setPinged(true);
                ReportEvent reportEvent = new ReportEvent();
                reportEvent.setUrl(reportUrl);
                reportEvent.setData(pingMap);
                SLog.d("onExposed! API " + reportEvent.getUrl());
                PingService.getInstance().doPing(reportEvent);
            }
        }
    }
    /**
     * 监测上报
     * @param monitor 需要上报的AdMonitor信息
     */
    public void doMonitorPing(AdMonitor monitor){
        SLog.d("doMonitorPing");
        if(monitor == null){
            return;
        }
        // The finish time is stamped as now just before serialising.
        monitor.setFinishPlayTime(System.currentTimeMillis());
        monitorPing(monitor.toJsonObject());
    }
    /**
     * 根据上报比例进行上报
     * @param j 需要上报的内容
     */
    private void monitorPing(JSONObject j){
        if(j == null){
            return;
        }
        int reportRate = AdConfig.getInstance().getReportRate();
        // random ranges 0 to 99, so reportRate acts as a percentage: 30 sends about 30% of
        // reports, 100 or more sends all, and 0 or less sends none.
        int random = (int)(Math.random() * 100.0);
        if(reportRate > random){
            String url = AdConfig.getInstance().getMonitorUrl();
            ReportEvent reportEvent = new ReportEvent();
            reportEvent.setUrl(url);
            reportEvent.setJson(j.toString());
            PingService.getInstance().doPing(reportEvent);
        }
    }
    /**
     * 上报广告流程步骤--100
     * @param adRequest
     * @param retCode
     */
    public void doStepPing100(AdRequest adRequest, int retCode){
        SLog.d("Step100: " + adRequest + "-" + retCode);
        // adRequest must not be null. Adaptor requests skip this report for return codes EC200,
        // EC201 and EC605.
        if (adRequest.isAdaptor() && (retCode == ErrorCode.EC200 || retCode == ErrorCode.EC201
                || retCode == ErrorCode.EC605)) {
            return;
        }
        // The return code goes in as the aid argument and is sent as l; the real ad id goes
        // separately in real_adid, while oadid and dura are empty.
        Map<String,String> lviewMap = AdPing.getLViewMap(adRequest, String.valueOf(retCode), "", "");
        lviewMap.put("step", "100");
        lviewMap.put("real_adid", adRequest.getAid());
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setLivep(true);//长时
        reportEvent.setData(lviewMap);
        reportEvent.setUrl(AdConfig.getInstance().getOidUrl());
        reportEvent.setNeedEncryptData(true);
        PingService.getInstance().doPing(reportEvent);
    }
    /**
     * 广告载入成功--200
     * @param adItem 广告对象
     * @param response 广告数据的响应对象
     * @param errorCode 错误码
     */
    public void doStepPing200(AdItem adItem, AdResponse response, int errorCode){
        SLog.d("Step200: " + errorCode);
        // Nothing is sent when either argument is null; adItem's report item must be non-null
        // because its URL is read.
        if(adItem != null && response != null){
            Map<String, String> pingMap = getPingMap(response, adItem.getLcount());
            pingMap.put("t", String.valueOf(0));
            pingMap.put("step", "200");
            // Overwrites the aid that getPingMap placed in l with the error code; the aid is still
            // sent as real_adid.
            pingMap.put("l", String.valueOf(errorCode));
            pingMap.put("real_adid", response.getAid());
            ReportEvent reportEvent = new ReportEvent();
            reportEvent.setLivep(true);//长时
            // The l value inside the report URL is rewritten to the same error code, matching the
            // data map.
            reportEvent.setUrl(preDealStep200Url(adItem.getReportItem().getUrl(), String.valueOf(errorCode)));
            reportEvent.setData(pingMap);
            reportEvent.setNeedEncryptData(true);
            PingService.getInstance().doPing(reportEvent);
        }
    }
    /**
     * Replaces the value of the first l query parameter with the second argument, e.g.
     * "?a=1&l=abc&b=2" with "5" gives "?a=1&l=5&b=2". A match on "&l=" is preferred over "?l=",
     * and the URL is returned unchanged if either input is empty or neither pattern is found.
     */
    private String preDealStep200Url(String url, String duration){
        if(TextUtils.isEmpty(url) || TextUtils.isEmpty(duration)){
            return url;
        }
        int l_index = url.indexOf("&l=");
        if(l_index < 0){
            l_index = url.indexOf("?l=");
        }
        if(l_index < 0){
            return url;
        }
        // Searching from one past the match skips the match's own '&'; with no later '&', l is the
        // last parameter and the rest is replaced, e.g. "?l=abc" gives "?l=5".
        int next_index = url.indexOf("&", l_index + 1);
        if(next_index < 0){
            return url.substring(0, l_index+3) + duration;
        }else{
            return url.substring(0, l_index+3) + duration + url.substring(next_index);
        }
    }
    /**
     * 空片上报
     * @param response 广告数据的响应对象
     * @param adItem 广告对象
     */
    public void doEmptyPing(AdResponse response, AdItem adItem){
        if(response == null || adItem == null || adItem.getReportItem() == null){
            return;
        }
        // Sends the common map to the item's report URL with no t or step field and leaves the
        // pinged flag untouched, so each call sends again.
        ReportItem reportItem = adItem.getReportItem();
        int lcount = adItem.getLcount();
        Map<String, String> pingMap = getPingMap(response, lcount);
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setLivep(true);//长时
        reportEvent.setUrl(reportItem.getUrl());
        reportEvent.setData(pingMap);
        reportEvent.setNeedEncryptData(true);
        PingService.getInstance().doPing(reportEvent);
    }
    /**
     * 加密参数上报
     * @param oid
     * @param type
     */
    public void doMindPing(String oid, String type){
        // The same oid is sent as both mid and oid, with type as actid, to the secure click URL
        // with encryption requested.
        ReportEvent reportEvent = new ReportEvent();
        Map<String, String> data = new HashMap<String, String>();
        data.put("actid", type);
        data.put("mid", oid);
        data.put("oid", oid);
        reportEvent.setData(data);
        String url = AdConfig.getInstance().getSecClick();
        reportEvent.setUrl(url);
        reportEvent.setNeedEncryptData(true);
        PingService.getInstance().doPing(reportEvent);
    }
    /**
     * 点击上报
     * @param reportClickItems 需要监听的点击tab
     * @param isLp 是否是落地页
     */
    public void doClickPing(ReportClickItem[] reportClickItems, boolean isLp){
        // Tracker clicks are allowed only when both the server and app configs enable MMA.
        boolean isUseMma = AdConfig.getInstance().isUseMma() && AppAdConfig.getInstance().isUseMma();
        doClickPing(reportClickItems, isLp, isUseMma);
    }
    /**
     * 点击上报
     * 
     * @param reportClickItems
     *            需要监听的点击tab
     * @param isLp
     *            是否是落地页
     * @param isUseMma
     *            是否使用MMA进行点击上报
     */
    public void doClickPing(ReportClickItem[] reportClickItems, boolean isLp, boolean isUseMma) {
        if (reportClickItems == null || reportClickItems.length == 0) {
            return;
        }
        // Landing-page clicks match items of click type 1 and other clicks match type 2; items of
        // any other click type are ignored.
        int reportType = 0;
        for (ReportClickItem item : reportClickItems) {
            if(item != null){
                if (isLp) {
                    reportType = 1;
                } else {
                    reportType = 2;
                }
                if (item.getClickType() == reportType) {//是上报的点击类型
                    // Report type 1 requests the item URL directly; any other type goes to the
                    // tracker, and is dropped when isUseMma is false.
                    if (item.getReportType() == 1) {//执行api上报
                        SLog.d("doClickPing API: " + item.getUrl());
                        doClickPing(item.getUrl());
                    } else {//执行sdk上报
						if (isUseMma) {
							SLog.d("doClickPing SDK: " + item.getUrl());
							Countly.sharedInstance().init(Utils.CONTEXT, AdConfig.getInstance().getMmaConfig());
							Countly.sharedInstance().onClick(item.getUrl());
                        }
                    }
                }
            }
        }
    }

	/**
	 * 异常上报
	 * 
	 * @param e 异常
	 * @param info 附加信息
	 */
	public static void doExcptionPing(Throwable e, String info) {
		// A serialisation failure is printed and treated like an empty message, so nothing is
		// sent; the JSON becomes the event body rather than query data.
		String msg = null;
		try {
			msg = AdExceptionMonitor.toJsonObject(e, info);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		ReportEvent event = new ReportEvent();
		event.setUrl(AdConfig.getInstance().getExceptionUrl());
		event.setJson(msg);
		PingService.getInstance().doPing(event);
	}
    
    public void doClickPing(String url){
        // Null URLs are ignored; the event carries no data map and no encryption flag.
        if(url == null){
            return;
        }
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setUrl(url);
        PingService.getInstance().doPing(reportEvent);
    }
    /**
     * 反馈上报
     * @param soid 广告ID
     * @param errorCode 错误类型
     */
    public void doFeedbackPing(String soid, int errorCode){
        Map<String, String> feedBackData = new HashMap<String, String>();
        feedBackData.put("soid", soid);
        feedBackData.put("errortype", String.valueOf(errorCode));
        ReportEvent reportEvent = new ReportEvent();
        reportEvent.setData(feedBackData);
        // Fixed status and confid parameters are appended with '&' to the configured feedback URL,
        // while soid and errortype go as data.
        String url = AdConfig.getInstance().getFeedBack() + "&status=400&confid=0";
        reportEvent.setUrl(url);
        PingService.getInstance().doPing(reportEvent);
    }
}
