package standin;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * A plain stand-in for the ad server, which is an ad service and is not rebuilt here. It listens
 * on 127.0.0.1 at a port picked at start and answers the library's requests from the request's
 * own parameters and the data file stubs/server/ads.txt: vid to aid, the ad list, video URLs,
 * the config (with its md5 header), middle-page JSON, images and a landing page. Every request,
 * pings and POSTed JSON among them, is recorded in order of arrival. Tests and the example start
 * it in-process; main() starts it alone.
 */
public class StandInAdServer {

    /** One request as it arrived. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String cookie;
        public final String body;

        Received(String method, String path, Map<String, String> params, String cookie, String body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.cookie = cookie;
            this.body = body;
        }
    }

    private final List<Map<String, String>> videos = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> ads = new ArrayList<Map<String, String>>();
    private final Map<String, String> controller = new LinkedHashMap<String, String>();
    private final List<Received> received = new ArrayList<Received>();
    private final HttpServer server;
    private final String base;
    private int cookieCount = 0;

    public StandInAdServer() throws IOException {
        this(0);
    }

    /** Listens at the given port, or at one picked at start for 0. */
    public StandInAdServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/ads.txt"), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            Map<String, String> fields = new LinkedHashMap<String, String>();
            for (int i = 1; i < words.length; i++) {
                int eq = words[i].indexOf('=');
                fields.put(words[i].substring(0, eq), words[i].substring(eq + 1));
            }
            if (words[0].equals("video")) {
                videos.add(fields);
            } else if (words[0].equals("ad")) {
                ads.add(fields);
            } else if (words[0].equals("controller")) {
                controller.putAll(fields);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String base() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets a value of the config reply's controller, as the server's operator would. */
    public synchronized void setController(String key, String value) {
        controller.put(key, value);
    }

    /**
     * Writes the settings that point the library at this server into the preferences that
     * AdConfig reads, with extra key and value pairs after them. Call it before the first AdView.
     * The update time is set to now, so that no config update runs before the host asks for one.
     */
    public void pointAt(Context context, String... extra) {
        SharedPreferences.Editor e = context.getApplicationContext()
                .getSharedPreferences("ads.service.AdConfiguration", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, String> server : servers().entrySet()) {
            e.putString(server.getKey(), server.getValue());
        }
        e.putString("updateurl", base + "/config?");
        e.putString("feedback", base + "/feedback?setconf=videosdk");
        e.putString("allNetworkAd", "true");
        for (int i = 0; i + 1 < extra.length; i += 2) {
            e.putString(extra[i], extra[i + 1]);
        }
        e.putLong("updateTime", System.currentTimeMillis());
        e.commit();
    }

    /** Everything received so far, in order of arrival. */
    public synchronized List<Received> received() {
        return new ArrayList<Received>(received);
    }

    /**
     * What arrived at this path with the given key and value pairs among its parameters, in
     * order of arrival; a null value asks for the key to be absent.
     */
    public synchronized List<Received> received(String path, String... pairs) {
        List<Received> list = new ArrayList<Received>();
        for (Received r : received) {
            boolean matches = r.path.equals(path);
            for (int i = 0; matches && i + 1 < pairs.length; i += 2) {
                matches = Objects.equals(pairs[i + 1], r.params.get(pairs[i]));
            }
            if (matches) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits until at least count such requests have arrived at the path, or the time is up. */
    public List<Received> await(String path, int count, long millis, String... pairs) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (received(path, pairs).size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return received(path, pairs);
    }

    private Map<String, String> servers() {
        Map<String, String> s = new LinkedHashMap<String, String>();
        s.put("adid", base + "/aid?");
        s.put("oid", base + "/livemsg?");
        s.put("mediahls", base + "/getvmind?");
        s.put("log", base + "/monitor?");
        s.put("exceptionurl", base + "/exception");
        s.put("secclick", base + "/secclick?");
        s.put("template", base + "/template/");
        s.put("mmaconfig", base + "/mmaconfig");
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String path = ex.getRequestURI().getPath();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            received.add(new Received(ex.getRequestMethod(), path, params,
                    ex.getRequestHeaders().getFirst("Cookie"), body));
        }
        try {
            route(ex, path, params);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> params) throws Exception {
        Map<String, String> video = video(params.get("vid"));
        if (video != null && video.containsKey("delay") && !params.containsKey("step")) {
            Thread.sleep(Long.parseLong(video.get("delay")));
        }
        if (path.equals("/aid")) {
            setCookie(ex);
            sendXml(ex, "<root>" + aidFields(video, params) + "</root>");
        } else if (path.equals("/livemsg") && !params.containsKey("step")) {
            setCookie(ex);
            if (video != null && "fail".equals(video.get("adlist"))) {
                send(ex, 500, "text/plain", new byte[0]);
                return;
            }
            StringBuilder xml = new StringBuilder("<root><adList>");
            for (Map<String, String> ad : adsOf(params.get("vid"))) {
                xml.append(item(ad, video));
            }
            xml.append("</adList>");
            if ("1".equals(params.get("adaptor"))) {
                xml.append("<adLoc>").append(aidFields(video, params))
                        .append("<vid2aid>3</vid2aid></adLoc><adGetv><merged>")
                        .append(video != null && "1".equals(video.get("merged")) ? "1" : "0")
                        .append("</merged><oid2url>4</oid2url><br>400</br><id>10201</id></adGetv>");
            }
            sendXml(ex, xml.append("</root>").toString());
        } else if (path.equals("/getvmind")) {
            StringBuilder xml = new StringBuilder("<root><fl><fi><id>10201</id><br>400</br><sl>1</sl></fi></fl><vl>");
            for (String vid : params.get("vids").split("\\|")) {
                Map<String, String> ad = adByVid(vid);
                if (ad == null) {
                    continue;
                }
                if ("fail".equals(video(ad.get("of")).get("urls"))) {
                    send(ex, 500, "text/plain", new byte[0]);
                    return;
                }
                xml.append("<vi><vid>").append(vid).append("</vid><fs>1024</fs><ul><ui><url>")
                        .append(base).append("/video/").append(vid).append(".mp4</url></ui></ul></vi>");
            }
            sendXml(ex, xml.append("</vl></root>").toString());
        } else if (path.equals("/config")) {
            byte[] xml = config().getBytes(StandardCharsets.UTF_8);
            String md5 = "bad".equals(params.get("md5")) ? "0" : md5(xml);
            ex.getResponseHeaders().add("sdk-xml-check", md5);
            ex.getResponseHeaders().add("soid", "standin-soid");
            ex.getResponseHeaders().add("sdk-xml-id-version", "1");
            send(ex, 200, "text/xml", xml);
        } else if (path.startsWith("/template/mp") && path.endsWith(".json")) {
            String oid = path.substring("/template/mp".length(), path.length() - ".json".length());
            String content = "[{\"type\":\"txt\",\"content\":\"Text of ad " + oid + "\"},"
                    + "{\"type\":\"img\",\"content\":\"" + base + "/img/mp" + oid + ".png\"}]";
            String json = "{\"title\":\"Ad " + oid + "\",\"head\":\"Head of ad " + oid + "\","
                    + "\"content\":" + quote(content) + ",\"client_click_url\":"
                    + quote(URLEncoder.encode(base + "/landing?oid=" + oid, "UTF-8")) + "}";
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/")) {
            // Every image is a generated solid-colour PNG taken from the path's hash, where a real
            // ad server serves the creative image itself.
            send(ex, 200, "image/png", png(path.hashCode()));
        } else if (path.equals("/click")) {
            ex.getResponseHeaders().add("Location", base + "/landing?oid=" + params.get("oid"));
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/landing")) {
            send(ex, 200, "text/html", ("<html><body><h1>Landing page of ad " + params.get("oid")
                    + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/video/")) {
            // Any video path gets 1024 zero bytes labelled video/mp4, which are not a playable
            // video, unlike the real ad videos.
            send(ex, 200, "video/mp4", new byte[1024]);
        } else {
            // pings, step pings, monitor, exception and feedback reports: recorded above
            send(ex, 200, "text/plain", new byte[0]);
        }
    }

    private String aidFields(Map<String, String> video, Map<String, String> params) {
        String pu = params.get("pu");
        String isVip = "2".equals(pu) || "6".equals(pu) ? "1" : "0";
        if (video == null) {
            return "<aid></aid><oaid></oaid><duration></duration><isvip>" + isVip
                    + "</isvip><adFlag>0</adFlag><tpid></tpid>";
        }
        return "<aid>" + video.get("aid") + "</aid><oaid>" + video.get("oaid") + "</oaid><duration>"
                + video.get("duration") + "</duration><isvip>" + isVip
                + "</isvip><adFlag>0</adFlag><tpid>9</tpid>";
    }

    private String item(Map<String, String> ad, Map<String, String> video) throws IOException {
        String oid = ad.get("oid");
        String q = "?oid=" + oid + "&amp;l=" + video.get("aid");
        if ("1".equals(oid)) {
            return "<item><order_id>1</order_id><reportUrl>" + base + "/empty" + q
                    + "</reportUrl><ReportTime>0</ReportTime></item>";
        }
        StringBuilder x = new StringBuilder("<item><order_id>").append(oid).append("</order_id><image><vid>")
                .append(ad.get("vid")).append("</vid>");
        if ("1".equals(video.get("merged"))) {
            x.append("<url>").append(base).append("/video/").append(ad.get("vid")).append(".mp4</url>");
        }
        x.append("<md5></md5><cs>1024</cs><width>640</width><height>360</height></image><duration>")
                .append(ad.get("duration")).append("</duration><link>").append(base).append("/click?oid=")
                .append(oid).append("&amp;cid=").append(oid).append("</link><reportUrl>").append(base)
                .append("/report").append(q).append("</reportUrl><ReportTime>").append(ad.get("reporttime"))
                .append("</ReportTime><reportUrlOther><reportitem><url>").append(base).append("/third")
                .append(q).append("</url><reporttime>0</reporttime></reportitem></reportUrlOther>")
                .append("<reportUrlSDK><reportitem><url>").append(base).append("/mma/expose").append(q)
                .append("</url><reporttime>0</reporttime></reportitem></reportUrlSDK><clickReportUrlOther>");
        for (int clickType = 1; clickType <= 2; clickType++) {
            x.append("<reportitem><url>").append(base).append("/clickreport").append(q).append("&amp;clicktype=")
                    .append(clickType).append("</url><reporttype>1</reporttype><clicktype>").append(clickType)
                    .append("</clicktype></reportitem>");
        }
        x.append("</clickReportUrlOther><no_click>0</no_click>");
        StringBuilder plugins = new StringBuilder("{\"open_url_type\":\"")
                .append(ad.containsKey("opentype") ? ad.get("opentype") : "0").append("\"");
        if ("1".equals(ad.get("ctype"))) {
            plugins.append(",\"creative_click_map\":{\"").append(oid).append("\":\"mp").append(oid).append(".json\"}");
        }
        if (ad.containsKey("download")) {
            plugins.append(",\"isdownload\":\"1\",\"pname\":\"").append(ad.get("download"))
                    .append("\",\"versioncode\":\"").append(ad.get("versioncode")).append("\"");
        }
        String richData = URLEncoder.encode("{\"plugins\":" + plugins + "}}", "UTF-8");
        x.append("<params>c_type=").append("1".equals(ad.get("ctype")) ? "1" : "0")
                .append("&amp;richdata=").append(richData).append("</params></item>");
        return x.toString();
    }

    private synchronized String config() {
        StringBuilder x = new StringBuilder("<root><config><expiredtime>7200</expiredtime><updateurl>")
                .append(base).append("/config?</updateurl><feedback>").append(base)
                .append("/feedback?setconf=videosdk</feedback><mmaconfig>").append(base)
                .append("/mmaconfig</mmaconfig></config><ckey><platform>10303</platform><clientVer>1.0"
                        + "</clientVer><encryptVer>1.0</encryptVer><magicNum>12345</magicNum></ckey><controller>");
        for (Map.Entry<String, String> c : controller.entrySet()) {
            x.append('<').append(c.getKey()).append('>').append(c.getValue()).append("</").append(c.getKey()).append('>');
        }
        x.append("</controller><server>");
        for (Map.Entry<String, String> s : servers().entrySet()) {
            x.append('<').append(s.getKey()).append('>').append(s.getValue().replace("&", "&amp;"))
                    .append("</").append(s.getKey()).append('>');
        }
        return x.append("</server></root>").toString();
    }

    private Map<String, String> video(String vid) {
        for (Map<String, String> v : videos) {
            if (v.get("vid").equals(vid)) {
                return v;
            }
        }
        return null;
    }

    private List<Map<String, String>> adsOf(String vid) {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map<String, String> ad : ads) {
            if (ad.get("of").equals(vid)) {
                list.add(ad);
            }
        }
        return list;
    }

    private Map<String, String> adByVid(String vid) {
        for (Map<String, String> ad : ads) {
            if (vid.equals(ad.get("vid"))) {
                return ad;
            }
        }
        return null;
    }

    private synchronized void setCookie(HttpExchange ex) {
        ex.getResponseHeaders().add("Set-Cookie", "standin=c" + (++cookieCount) + "; Max-Age=86400; Path=/");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A small PNG of one solid colour, taken from the seed. */
    private static byte[] png(int seed) throws IOException {
        int w = 64, h = 36;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * (1 + w * 3) + 1 + x * 3;
                raw[i] = (byte) (seed >> 16);
                raw[i + 1] = (byte) (seed >> 8);
                raw[i + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, deflater.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }

    private static void sendXml(HttpExchange ex, String xml) throws IOException {
        send(ex, 200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        StandInAdServer server = new StandInAdServer();
        System.out.println("stand-in ad server at " + server.base());
        Thread.currentThread().join();
    }
}
