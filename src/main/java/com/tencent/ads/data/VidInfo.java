/*
 * Requests media info for one ad vid as XML. From the reply it takes a bitrate and format, plus a
 * list of per-video URL entries. The constructor takes the definition from the AdRequest, reads
 * the endpoint from AdConfig, and runs the request and parse synchronously. Parsing takes codeRate
 * and codeFormat from the first fi whose sl is "1". It then builds one UrlItem per vi node that
 * has a vid and at least one URL, appending sdtfrom to every URL. On a null reply the list stays
 * empty and both codes stay null.
 */
package com.tencent.ads.data;

import com.tencent.ads.network.InternetService;
import com.tencent.ads.service.AdConfig;
import com.tencent.ads.utility.SLog;
import com.tencent.ads.utility.SystemUtil;
import com.tencent.ads.utility.XmlParser;
import com.tencent.ads.view.AdRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class VidInfo {

    private AdRequest req;
    private String vidInfoURL;
    private String definition;
    private String codeFormat;
    private String codeRate;
    private ArrayList<UrlItem> urlItemList = new ArrayList<UrlItem>();
    private Document doc;
    private String adVid;

    /**
     * Non-static inner class, so each instance holds a reference to its VidInfo. fileSize keeps
     * the raw text from the reply and is not parsed to a number.
     */
    public class UrlItem {
        ArrayList<String> urlList;
        String vid;
        String fileSize;

        public UrlItem(ArrayList<String> urlList, String vid, String fileSize) {
            this.urlList = urlList;
            this.vid = vid;
            this.fileSize = fileSize;
        }

        public ArrayList<String> getUrlList() {
            return urlList;
        }

        public String getVid() {
            return vid;
        }

        public String getFileSize() {
            return fileSize;
        }
    }

    public VidInfo(AdRequest req, String adVid) {
        this.req = req;
        this.adVid = adVid;
        // The definition must be non-null. getSpeed calls equals on it while requestInfo builds
        // the query during construction.
        this.definition = req.getFmt();

        vidInfoURL = AdConfig.getInstance().getMediaUrl();
        parseData();
    }

    /**
     * 解析数据
     */
    private void parseData() {
        doc = requestInfo(adVid);
        if (doc != null) {
            parseUrlItem(doc);
        } else {
            SLog.d("VidInfo doc is null");
        }
    }

    /**
     * 解析视频url信息
     */
    private void parseUrlItem(Document doc) {
        ArrayList<Node> nlist;
        String fiXpath = "/root/fl/fi[*]";		//返回的码率编码格式信息
        String brXpath = "fi/br";								//码率
        String idXpath = "fi/id";									//编码格式
        String slXpath = "fi/sl";									//sl

        nlist = XmlParser.getNodeList(doc, fiXpath);

        // Only the first fi with sl "1" is used. If none matches, codeRate and codeFormat remain
        // null.
        for (Node node : nlist) {
            //已返回的sl为1的fi为需要请求的fi
            String sl = XmlParser.getNodeTextValue(node, slXpath);
            if ("1".equals(sl)) {
                codeRate = XmlParser.getNodeTextValue(node, brXpath);
                codeFormat = XmlParser.getNodeTextValue(node, idXpath);
                break;
            }
        }

        String itemXpath = "/root/vl/vi[*]";
        String uiXpath = "vi/ul/ui[*]";
        String urlXpath = "ui/url";
        String vidXpath = "vi/vid";
        String csXpath = "vi/cl/ci/cs";
        String fsXpath = "vi/fs";

        nlist = XmlParser.getNodeList(doc, itemXpath);

        String sdtfrom  = req.getSdtfrom();

        ArrayList<String> urlList = new ArrayList<String>();
        for (Node node : nlist) {
            ArrayList<Node> urlNodeList = XmlParser.getNodeList(node, uiXpath);
            // A fresh list per vi gives each UrlItem its own list rather than one shared across
            // entries.
            urlList = new ArrayList<String>();
            for (Node n : urlNodeList) {
                String urlStr = XmlParser.getNodeTextValue(n, urlXpath);
                if (urlStr != null) {
                    // Every URL gets the request's sdtfrom value appended through addParam.
                    urlStr = addParam(urlStr, "sdtfrom", sdtfrom);

                    urlList.add(urlStr);
                }
            }

            String vid = XmlParser.getNodeTextValue(node, vidXpath);

            //取每集的fileSize
            String fileSize = XmlParser.getNodeTextValue(node, csXpath);
            // Prefers the vi/cl/ci/cs size and falls back to vi/fs only when the first is absent.
            if (fileSize == null) {
                fileSize = XmlParser.getNodeTextValue(node, fsXpath);
            }
            // vi nodes lacking a vid or any URL are dropped, so the list holds only entries that
            // can be played.
            if (urlList.size() > 0 && vid != null) {
                UrlItem urlItem = new UrlItem(urlList, vid, fileSize);
                urlItemList.add(urlItem);
            }
        }
    }

    //为url添加参数
    private String addParam(String url, String key, String value) {
        if (url != null) {
            if (!url.contains("?")) {
                url = new StringBuilder(url).append("?").toString();
            }
            url = new StringBuilder(url).append("&").append(key).append("=").append(value).toString();
        }

        return url;
    }

    /**
     * 请求视频信息
     */
    private Document requestInfo(String adVid) {
        Map<String, String> data = new HashMap<String, String>();
        data.put(AdParam.VIDS, adVid);
        data.put(AdParam.OTYPE, AdParam.OTYPE_VALUE);
        data.put(AdParam.APPVER, AdParam.APPVER_VALUE);
        data.put(AdParam.ENCRYPTVER, AdParam.ENCRYPTVER_VALUE);
        data.put(AdParam.PLATFORM, req.getPlatform());
        data.put(AdParam.DEFN, definition);
        data.put(AdParam.SPEED, getSpeed(definition));
        data.put(AdParam.DTYPE, req.getDtype());
        data.put(AdParam.DEVICE, SystemUtil.getDevice());
        data.put(AdParam.CLIP, AdParam.CLIP_VALUE);

        String uaStr = " qqlive/tad1.0 ";
        AdHttpRequest httpReq = new AdHttpRequest(vidInfoURL);
        httpReq.setDataMap(data);
        httpReq.setUa(uaStr);

        return InternetService.httpGetXml(httpReq);
    }

    /**
     * 根据清晰度获取speed参数
     */
    private String getSpeed(String fmt) {
        // Maps definition to the speed parameter: sd gives 100, hd 200, shd 400, and anything
        // else, such as "fhd", also 200.
        if (fmt.equals("sd")) {
            return "100";
        } else if (fmt.equals("hd")) {
            return "200";
        } else if (fmt.equals("shd")) {
            return "400";
        } else {
            return "200";
        }

    }

    /**
     * Returns the stored list itself. It is empty rather than null when nothing was parsed.
     */
    public ArrayList<UrlItem> getUrlItemList() {
        return urlItemList;
    }


    public String getCodeFormat() {
        return codeFormat;
    }

    public String getCodeRate() {
        return codeRate;
    }

    public String getDefinition() {
        return definition;

    }

    public Document getDocument() {
        return doc;
    }
}
