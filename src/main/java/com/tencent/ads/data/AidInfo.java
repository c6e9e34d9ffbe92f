/*
 * Fetches ad-id information for one AdRequest as XML over HTTP and reads six text fields from
 * fixed /root paths. The constructor does the whole job synchronously. It takes the endpoint from
 * AdConfig, builds the query from the request's vid, cid, ad type, live flag and pu (or a fixed pt
 * for the music app), and sends it with the stored login cookie. It then parses the reply. If no
 * document comes back, every field stays null and only a debug line is logged.
 */
package com.tencent.ads.data;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.AdSetting;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.AdRequest;
import com.tencent.ads.view.AdView;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;

public class AidInfo {
    private static final String AID_XPATH = "/root/aid";
    private static final String OAID_XPATH = "/root/oaid";
    private static final String DURATION_XPATH = "/root/duration";
    private static final String ISVIP_XPATH = "/root/isvip";
    private static final String ADFLAG_XPATH = "/root/adFlag";
    private static final String TPID_XPATH = "/root/tpid";

    private AdRequest req;
    private String aidInfoURL;
    private Document doc;

    // 返回的字段
    private String aid;
    private String oaid;
    private String videoDuration;
    private String isVip;
    private String adFlag;
    private String tpid;

    /**
     * Blocks the calling thread for the HTTP round trip, because parseData, and through it
     * httpGetXml, runs inside the constructor.
     */
    public AidInfo(AdRequest req) {
        this.req = req;
        this.aidInfoURL = AdConfig.getInstance().getAdidUrl();
        parseData();

    }

    private void parseData() {
        doc = requestInfo();
        // The six fields are assigned only when a document arrived. Otherwise all of them keep
        // their default null.
        if (doc != null) {
            aid = XmlParser.getNodeTextValue(doc, AID_XPATH);
            oaid = XmlParser.getNodeTextValue(doc, OAID_XPATH);
            videoDuration = XmlParser.getNodeTextValue(doc, DURATION_XPATH);
            isVip = XmlParser.getNodeTextValue(doc, ISVIP_XPATH);
            adFlag = XmlParser.getNodeTextValue(doc, ADFLAG_XPATH);
            tpid = XmlParser.getNodeTextValue(doc, TPID_XPATH);
        } else {
            SLog.d("AidInfo doc is null");
        }
    }

    private Document requestInfo() {
        String vid = req.getVid();
        String cid = req.getCid();
        int adType = req.getAdType();
        Map<String, String> data = new HashMap<String, String>();
        data.put(AdParam.VID, vid);
        data.put(AdParam.CID, cid);
        // Maps the ad type to ADTYPE: pause gives "1", loading gives "0", and every other type,
        // postroll included, falls through to "3".
        if (adType == AdView.TYPE_PAUSE) {
            data.put(AdParam.ADTYPE, AdParam.ADTYPE_PAUSE_VALUE);
        } else if (adType == AdView.TYPE_LOADING) {
            data.put(AdParam.ADTYPE, AdParam.ADTYPE_VALUE);
        } else {
            data.put(AdParam.ADTYPE, AdParam.ADTYPE_POSTROLL_VALUE);
        }
        data.put(AdParam.FROM, AdParam.FROM_VALUE);
        data.put(AdParam.LIVE, String.valueOf(req.getLive()));
        // The music app sends pt=6 and omits pu entirely. Every other app sends pu from the
        // request.
        if (AdSetting.CURRENT_APP == AdSetting.APP.MUSIC) {
            data.put("pt", "6");
        } else {
            data.put(AdParam.PU, String.valueOf(req.getPu()));
        }

        AdHttpRequest httpRequest = new AdHttpRequest(aidInfoURL);
        httpRequest.setDataMap(data);
        // The login cookie from AdStore rides along, so the reply can depend on the signed-in
        // user, such as the isvip field.
        httpRequest.setCookie(AdStore.getInstance().getLoginCookie());

        return InternetService.httpGetXml(httpRequest);
    }

    public String getAid() {
        return aid;
    }

    public String getOaid() {
        return oaid;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public String getIsVip() {
        return isVip;
    }

    public String getAdFlag() {
        return adFlag;
    }

    public String getTpid() {
        return tpid;
    }

    /**
     * Returns the raw response, or null when the request produced none; callers must check before
     * reading nodes.
     */
    public Document getDocument() {
        return doc;
    }
}
