/*
 * Fetches ad data for a video from the configured oid URL and turns the XML reply into an array of
 * AdItem objects. Each constructor builds a request parameter map with AdPing.getLViewMap, then
 * parseData sends it through requestInfo. If a document comes back, parseAdItem walks every
 * /root/adList item and fills an AdItem from its child nodes, its three report lists and the rich
 * data in its params. In adaptor mode the /root/adLoc and /root/adGetv fields of the same reply
 * are read as well. All of this happens inside the constructor, so the getters only return what
 * was parsed then.
 */
package com.tencent.ads.data;

import android.text.TextUtils;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.service.AdPing;
import com.tencent.ads.service.AdStore;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.Utils;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.AdRequest;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VideoInfo {

    /**
     * Endpoint read from AdConfig by each constructor; requestInfo sends the request to this URL.
     */
    private String videoInfoURL;

    /**
     * Parsed reply; stays null when the request yields no document.
     */
    private Document doc;

    private AdRequest req;

    /**
     * Null until parseAdItem runs, and an empty array when the reply holds no items.
     */
    private AdItem[] adItemArray;

    /**
     * Set only by the two-argument constructor. When true, parseAdItem also fills the location and
     * adGetv fields below from the reply.
     */
    private boolean adaptor;

    /**
     * Taken from the four-argument constructor, or from /root/adLoc/aid in adaptor mode.
     */
    private String aid;

    private String oaid;

    private String isVip;

    private String adFlag;

    private String videoDuration;

    private String vid2aid;

    private String oid2url;

    private String br;

    private String id;

    /**
     * Stays 0 unless /root/adGetv/merged passes Utils.isNumeric.
     */
    private int merged;

    private String tpid;

    /**
     * Non-adaptor path: aid, oaid and duration go into the request map. The request is made inside
     * the constructor, so creating the object waits for the reply.
     */
    public VideoInfo(AdRequest req, String aid, String oaid, String duration) {
        this.req = req;
        this.aid = aid;
        this.oaid = oaid;
        this.videoDuration = duration;
        // With adItemArray null here, a request that yields no document leaves getAdItem returning
        // null.
        adItemArray = null;
        videoInfoURL = AdConfig.getInstance().getOidUrl();
        parseData(AdPing.getLViewMap(req, aid, oaid, videoDuration));
    }

    /**
     * Adaptor path: the request map gets the flag as 1 or 0 instead of aid, oaid and duration.
     * Those values and the other location fields are then read from the reply.
     */
    public VideoInfo(AdRequest req, boolean adaptor) {
        this.req = req;
        this.adaptor = adaptor;
        adItemArray = null;
        videoInfoURL = AdConfig.getInstance().getOidUrl();
        int adaptorValue = 0;
        if (adaptor) {
            adaptorValue = 1;
        }
        parseData(AdPing.getLViewMap(req, adaptorValue));
    }

    /**
     * A null document is only logged, so doc and adItemArray both stay null and no exception
     * reaches the caller.
     */
    private void parseData(Map<String, String> data) {
        doc = requestInfo(data);
        if (doc != null) {
            adItemArray = parseAdItem(doc);
        } else {
            SLog.d("VideoInfo doc is null");
        }
    }

    /**
     * Each field takes whatever XmlParser returns for its /root/adLoc node. This overwrites
     * videoDuration, aid and oaid, even when the node is absent.
     */
    private void parseAidInfo(Document doc) {
        videoDuration = XmlParser.getNodeTextValue(doc, "/root/adLoc/duration");
        isVip = XmlParser.getNodeTextValue(doc, "/root/adLoc/isvip");
        adFlag = XmlParser.getNodeTextValue(doc, "/root/adLoc/adFlag");
        aid = XmlParser.getNodeTextValue(doc, "/root/adLoc/aid");
        oaid = XmlParser.getNodeTextValue(doc, "/root/adLoc/oaid");
        vid2aid = XmlParser.getNodeTextValue(doc, "/root/adLoc/vid2aid");
        tpid = XmlParser.getNodeTextValue(doc, "/root/adLoc/tpid");
    }

    /**
     * merged changes only when the text is numeric, so a missing or malformed value keeps the
     * default 0.
     */
    private void parseVmindInfo(Document doc) {
        String mer = XmlParser.getNodeTextValue(doc, "/root/adGetv/merged");
        if (Utils.isNumeric(mer)) {
            merged = Integer.parseInt(mer);
        }
        oid2url = XmlParser.getNodeTextValue(doc, "/root/adGetv/oid2url");
        br = XmlParser.getNodeTextValue(doc, "/root/adGetv/br");
        id = XmlParser.getNodeTextValue(doc, "/root/adGetv/id");

    }

    /**
     * The per-item XPaths start with "item/" and are evaluated against each item node from the
     * list, not against the whole document.
     */
    private AdItem[] parseAdItem(Document doc) {
        String itemXpath = "/root/adList/item[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(doc, itemXpath);
        ArrayList<AdItem> itemList = new ArrayList<AdItem>();

        String oidXpath = "item/order_id";
        String vidXpath = "item/image/vid";
        String durationXpath = "item/duration";
        String linkXpath = "item/link";
        String rptUrlXpath = "item/reportUrl";
        String rptTimeXpath = "item/ReportTime";
        String urlListXpath = "item/image/url[*]";
        String widthXpath = "item/image/width";
        String heightXpath = "item/image/height";
        String md5Xpath = "item/image/md5";
        String csXpath = "item/image/cs";
        String noClickXpath = "item/no_click";
        String controlParamsXpath = "item/params";

        String oid = null;
        String vvid = null;
        String duration = null;
        String clickUrl = null;
        String rptUrl = null;
        String rptTime = null;
        String width = null;
        String height = null;
        String md5 = null;
        String cs = null;
        String noClick = null;
        String controlParams = null;

        ReportItem reportItem = null;
        ReportClickItem[] clickItemArray = null;
        ArrayList<String> urlList = null;

        // lcount is the 1-based position of the item in the reply, so the third item gets lcount
        // 3.
        int lcount = 1;
        for (Node node : nlist) {
            AdItem adItem = new AdItem();

            oid = XmlParser.getNodeTextValue(node, oidXpath);
            vvid = XmlParser.getNodeTextValue(node, vidXpath);
            duration = XmlParser.getNodeTextValue(node, durationXpath);
            clickUrl = XmlParser.getNodeTextValue(node, linkXpath);
            rptUrl = XmlParser.getNodeTextValue(node, rptUrlXpath);
            rptTime = XmlParser.getNodeTextValue(node, rptTimeXpath);
            width = XmlParser.getNodeTextValue(node, widthXpath);
            height = XmlParser.getNodeTextValue(node, heightXpath);
            md5 = XmlParser.getNodeTextValue(node, md5Xpath);
            cs = XmlParser.getNodeTextValue(node, csXpath);
            noClick = XmlParser.getNodeTextValue(node, noClickXpath);
            controlParams = XmlParser.getNodeTextValue(node, controlParamsXpath);

            urlList = XmlParser.getNodeTextValueList(node, urlListXpath);

            // Values that Utils.isNumeric rejects are replaced before the parseInt and parseLong
            // calls below, so a missing or malformed number becomes a default. For example, a
            // width of "abc" ends up as width 0.
            if (!Utils.isNumeric(rptTime)) {
                rptTime = "0";
            }

            if (!Utils.isNumeric(duration)) {
                duration = "0";
            }
            if (!Utils.isNumeric(width)) {
                width = "0";
            }
            if (!Utils.isNumeric(height)) {
                height = "0";
            }
            // Unlike the other numbers, a rejected order id falls back to "1", not "0".
            if (!Utils.isNumeric(oid)) {
                oid = "1";
            }
            // noClick is the only text field given a non-null default. rptUrl, clickUrl, md5, cs
            // and controlParams are passed on as XmlParser returned them.
            if (noClick == null) {
                noClick = "";
            }

            // Each report list is parsed from this item's own node, so entries never leak between
            // items.
            ReportItem[] urlItemArray = parseReportUrlOther(node);
            ReportItem[] urlSdkItemArray = parseReportUrlSdk(node);
            clickItemArray = parseReportClickUrl(node);

            reportItem = new ReportItem(rptUrl, Integer.parseInt(rptTime));
            adItem.setOid(Long.parseLong(oid));
            adItem.setVid(vvid);
            adItem.setCs(cs);
            adItem.setDuration(Integer.parseInt(duration));
            adItem.setClickUrl(clickUrl);
            adItem.setReportItem(reportItem);
            adItem.setReportUrlOther(urlItemArray);
            adItem.setReportSdkItem(urlSdkItemArray);
            adItem.setReportClickItems(clickItemArray);
            adItem.setWidth(Integer.parseInt(width));
            adItem.setHeight(Integer.parseInt(height));
            adItem.setMd5(md5);
            adItem.setNoClick(noClick);
            adItem.setControlParams(controlParams);
            adItem.setUrlList(urlList);
            adItem.setLcount(lcount);

            // This must run after setClickUrl, because handleControlParams reads the click URL
            // back from the item to find its cid.
            handleControlParams(adItem, controlParams);

            itemList.add(adItem);
            lcount++;
        }

        // Adaptor fields are read once after the loop, from the whole document, even when the item
        // list is empty.
        if (adaptor) {
            parseAidInfo(doc);
            parseVmindInfo(doc);
        }
        return itemList.toArray(new AdItem[itemList.size()]);
    }

    /**
     * Keeps only entries that have a URL and a numeric report time. Other entries are dropped
     * without notice, and the result may be an empty array.
     */
    private ReportItem[] parseReportUrlOther(Node parentNode) {
        String rptItemXpath = "item/reportUrlOther/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportItem> rptList = new ArrayList<ReportItem>();

        String urlXpath = "reportItem/url";
        String timeXpath = "reportItem/reporttime";

        String url = null;
        String rptTime = null;

        for (Node node : nlist) {
            url = XmlParser.getNodeTextValue(node, urlXpath);
            rptTime = XmlParser.getNodeTextValue(node, timeXpath);

            if (url != null && rptTime != null && Utils.isNumeric(rptTime)) {
                ReportItem ruo = new ReportItem(url, Integer.parseInt(rptTime));
                rptList.add(ruo);
            }
        }
        SLog.v("parseReportUrlOther: " + rptList);
        return rptList.toArray(new ReportItem[rptList.size()]);
    }

    /**
     * Applies the same filter as parseReportUrlOther, but to the reportUrlSDK list.
     */
    private ReportItem[] parseReportUrlSdk(Node parentNode) {
        String rptItemXpath = "item/reportUrlSDK/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportItem> rptList = new ArrayList<ReportItem>();

        String urlXpath = "reportItem/url";
        String timeXpath = "reportItem/reporttime";

        String url = null;
        String rptTime = null;

        for (Node node : nlist) {
            url = XmlParser.getNodeTextValue(node, urlXpath);
            rptTime = XmlParser.getNodeTextValue(node, timeXpath);

            if (url != null && rptTime != null && Utils.isNumeric(rptTime)) {
                ReportItem ruo = new ReportItem(url, Integer.parseInt(rptTime));
                rptList.add(ruo);
            }
        }
        SLog.v("parseReportUrlSdk: " + rptList);
        return rptList.toArray(new ReportItem[rptList.size()]);
    }

    /**
     * A click entry is kept only when its URL is present and both its report type and click type
     * are numeric; the two numbers are parsed into a ReportClickItem.
     */
    private ReportClickItem[] parseReportClickUrl(Node parentNode) {
        String rptItemXpath = "item/clickReportUrlOther/reportitem[*]";
        ArrayList<Node> nlist = XmlParser.getNodeList(parentNode, rptItemXpath);
        ArrayList<ReportClickItem> rptList = new ArrayList<ReportClickItem>();

        String urlXpath = "reportItem/url";
        String rptTypeXpath = "reportItem/reporttype";
        String clickTypeXPath = "reportItem/clicktype";

        String url = null;
        String rptType = null;
        String clickType = null;

        for (Node node : nlist) {
            url = XmlParser.getNodeTextValue(node, urlXpath);
            rptType = XmlParser.getNodeTextValue(node, rptTypeXpath);
            clickType = XmlParser.getNodeTextValue(node, clickTypeXPath);

            if (url != null && rptType != null && Utils.isNumeric(rptType) && Utils.isNumeric(clickType)) {
                ReportClickItem clickItem = new ReportClickItem();
                clickItem.setClickType(Integer.parseInt(clickType));
                clickItem.setReportType(Integer.parseInt(rptType));
                clickItem.setUrl(url);
                rptList.add(clickItem);
            }
        }
        SLog.v("parseReportClickUrl: " + rptList);
        return rptList.toArray(new ReportClickItem[rptList.size()]);
    }

    /**
     * The params text is read as a link-style string. Its richdata value is URL-decoded as UTF-8
     * and parsed as JSON, and the "plugins" string inside it is parsed again as a second JSON
     * object that holds the options. Any exception stops further reading but keeps the fields
     * already set on the item.
     */
    private void handleControlParams(AdItem adItem, String controlParams) {
        if (adItem != null && !TextUtils.isEmpty(controlParams)) {
            String richData = Utils.getValueFromLink(controlParams, "richdata");
            if (!TextUtils.isEmpty(richData)) {
                try {
                    richData = URLDecoder.decode(richData, "utf-8");
                    SLog.v("richData: " + richData);
                    JSONObject jsonObject = new JSONObject(richData);
                    if (jsonObject.has("plugins")) {
                        String plugins = jsonObject.getString("plugins");
                        jsonObject = new JSONObject(plugins);
                        // Each plugin key is optional and is checked on its own, so a missing key
                        // skips only its own field.
                        if (jsonObject.has("open_url_type")) {
                            String openUrlType = jsonObject.getString("open_url_type");
                            adItem.setOpenUrlType(openUrlType);
                        }
                        if (jsonObject.has("click_text_desc")) {
                            String clickTextDesc = jsonObject.getString("click_text_desc");
                            adItem.setClickTextDesc(clickTextDesc);
                        }
                        if (jsonObject.has("creative_click_map")) {
                            // If the map has no key for this cid, the item gets no middle page and
                            // the later fields, such as the download settings, are still read.
                            String clickMap = jsonObject.getString("creative_click_map");
                            JSONObject clickJsonObject = new JSONObject(clickMap);
                            String clickUrl = adItem.getClickUrl();
                            // The cid comes from the item's click URL. If the map's value for that
                            // cid is "a.json", the middle page URL becomes the AdConfig template
                            // URL followed by "a.json".
                            String cid = Utils.getValueFromLink(clickUrl, "cid");
                            String jsonStr = clickJsonObject.optString(cid);
                            if (!TextUtils.isEmpty(jsonStr)) {
                                String jsonUrl = AdConfig.getInstance().getTemplateUrl() + jsonStr;
                                adItem.setMiddlePageJsonUrl(jsonUrl);
                            }
                        }
                        // Only the exact string "1" enables download. The DownloadItem is attached
                        // before its optional fields are read, so it exists even when all of them
                        // are missing. autodownload and autoinstall follow the same "1" rule.
                        if (jsonObject.has("isdownload")) {
                            String isDownloadStr = jsonObject.getString("isdownload");
                            if ("1".equals(isDownloadStr)) {
                                adItem.setIsDownload(true);
                                DownloadItem downloadItem = new DownloadItem();
                                adItem.setDownloadItem(downloadItem);
                                if (jsonObject.has("pname")) {
                                    String pname = jsonObject.getString("pname");
                                    downloadItem.setPname(pname);
                                }
                                if (jsonObject.has("versioncode")) {
                                    String versioncodeStr = jsonObject.getString("versioncode");
                                    // A non-numeric versioncode is skipped, leaving the
                                    // DownloadItem's default version code.
                                    if (Utils.isNumeric(versioncodeStr)) {
                                        int versionCode = Integer.parseInt(versioncodeStr);
                                        downloadItem.setVersionCode(versionCode);
                                    }
                                }
                                if (jsonObject.has("channelid")) {
                                    String channelid = jsonObject.getString("channelid");
                                    downloadItem.setChannelId(channelid);
                                }
                                if (jsonObject.has("autodownload")) {
                                    String autoDownloadStr = jsonObject.getString("autodownload");
                                    if ("1".equals(autoDownloadStr)) {
                                        downloadItem.setAutoDownload(true);
                                    }
                                }
                                if (jsonObject.has("autoinstall")) {
                                    String autoInstallStr = jsonObject.getString("autoinstall");
                                    if ("1".equals(autoInstallStr)) {
                                        downloadItem.setAutoInstall(true);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // malformed rich data is ignored
                }
            }
        }
    }

    /**
     * Sends the parameter map with the stored login cookie, asking for encrypted data and a retry
     * parameter. It returns whatever InternetService.httpGetXml returns; parseData handles the
     * null case.
     */
    private Document requestInfo(Map<String, String> data) {
        AdHttpRequest httpReq = new AdHttpRequest(videoInfoURL);
        httpReq.setCookie(AdStore.getInstance().getLoginCookie());
        httpReq.setNeedEncryptData(true);
        httpReq.setNeedRetryParam(true);
        httpReq.setDataMap(data);
        return InternetService.httpGetXml(httpReq);
    }

    /**
     * Null when the request in the constructor produced no document.
     */
    public Document getDocument() {
        return doc;
    }

    /**
     * Null when no document came back; an empty array when the reply listed no items.
     */
    public AdItem[] getAdItem() {
        return adItemArray;
    }

    public AdRequest getReq() {
        return req;
    }

    public String getAid() {
        return aid;
    }

    public String getOaid() {
        return oaid;
    }

    /**
     * Returns the raw isvip text, not a boolean. It is filled only in adaptor mode.
     */
    public String isVip() {
        return isVip;
    }

    public String getAdFlag() {
        return adFlag;
    }

    public String getVideoDuration() {
        return videoDuration;
    }

    public String getVid2aid() {
        return vid2aid;
    }

    /**
     * oid2url, br and id are filled only in adaptor mode and are otherwise null.
     */
    public String getOid2url() {
        return oid2url;
    }

    public String getBr() {
        return br;
    }

    public String getId() {
        return id;
    }

    public int getMerged() {
        return merged;
    }

    /**
     * Filled from /root/adLoc/tpid in adaptor mode only.
     */
    public String getTpid() {
        return tpid;
    }

}
