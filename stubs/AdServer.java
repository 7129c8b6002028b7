/*
 * STAND-IN: a plain stand-in for the SDK's ad service, which is not part of this project. It is
 * not the real service; it answers what the SDK sends, computed from each request, so that the
 * SDK can run here:
 *   POST /register   the settings for that device, with every URL pointing at this server
 *   POST /optout     records the device's opted-out state, which /register and /ad then report
 *   POST /analytics  prints each event's name and properties
 *   POST /ad         the ad chosen at start, with a fresh impression id; 403 for an opted-out device
 *   POST /scan       threats counted from the posted hashes against the flagged ones
 *   GET  /eula, /page, /threat  plain HTML pages; GET /icon a small plain image
 *
 * Run: mvn -q test-compile exec:java@stub -Dstub.args="PORT [AD] [FLAGGED_SHA1 ...]"
 * AD is b (browser), f (full screen) or d (dialog), each with an optional n for a notification
 * (fn, dn, bn), or none for no ad (204). Tests start it in-process on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {
    private final HttpServer server;
    private final String ad;
    private final Set<String> flagged;
    private final Map<String, Boolean> optedOut = Collections.synchronizedMap(new HashMap<String, Boolean>());
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    public AdServer(int port, String ad, Collection<String> flaggedHashes) throws IOException {
        this.ad = ad;
        this.flagged = new HashSet<String>(flaggedHashes);
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The analytics events received so far. */
    public List<JSONObject> getEvents() {
        synchronized (events) {
            return new ArrayList<JSONObject>(events);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Analytics bodies are printed event by event below.
            System.out.println("stand-in: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (body.isEmpty() || path.equals("/analytics") ? "" : " " + body));

            switch (path) {
                case "/register": send(exchange, 200, "application/json", register(new JSONObject(body), base).toString()); break;
                case "/optout": optOut(new JSONObject(body)); send(exchange, 200, "application/json", "{}"); break;
                case "/analytics": analytics(new JSONObject(body)); send(exchange, 200, "application/json", "{}"); break;
                case "/ad": ad(exchange, new JSONObject(body), base); break;
                case "/scan": send(exchange, 200, "application/json", scan(form(body), base).toString()); break;
                case "/icon": send(exchange, 200, "image/png", icon()); break;
                case "/eula": send(exchange, 200, "text/html", page("Terms of use", "<p>The terms of this stand-in service.</p>")); break;
                case "/threat": send(exchange, 200, "text/html", page("Flagged application", "<p>An application on this device is flagged.</p>")); break;
                case "/page": send(exchange, 200, "text/html", page("Scan your apps", adPage(base))); break;
                default: send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject register(JSONObject device, String base) throws Exception {
        JSONObject eulaNotification = new JSONObject().put("t", "{application_name} terms")
                .put("c", "Tap to read and accept the terms").put("l", false).put("s", false).put("v", false);
        return new JSONObject()
                .put("enabled", true)
                .put("apiKey", UUID.nameUUIDFromBytes(device.optString("deviceId").getBytes(StandardCharsets.UTF_8)).toString())
                .put("adCheckUrl", base + "ad").put("adCheckFallbackUrl", base + "ad")
                .put("scanUrl", base + "scan").put("eulaUrl", base + "eula")
                .put("eulaVersion", "1").put("eulaHeaderText", "Terms of use")
                .put("eulaCancelText", "Cancel").put("eulaContinueText", "Continue")
                .put("eulaCanBack", true).put("eulaCanCancel", true)
                .put("eulaBackOptsOut", false).put("eulaCancelOptsOut", true)
                .put("eulaNotification", eulaNotification).put("eulaNotificationInterval", 86400000L)
                .put("registrationInterval", 86400000L).put("heartbeatInterval", 3600000L)
                .put("scheduledAdInterval", 86400000L).put("contextualCollectionInterval", 86400000L)
                .put("contextualEvents", new JSONArray(Arrays.asList("BOOT_COMPLETED", "PACKAGE_ADDED", "BATTERY_LOW")))
                .put("logLevel", "Error").put("trackAdErrors", true)
                .put("extras", new JSONObject().put("registeredAt", System.currentTimeMillis()))
                .put("optedOut", isOptedOut(device));
    }

    private boolean isOptedOut(JSONObject device) {
        return Boolean.TRUE.equals(optedOut.get(device.optString("deviceId")));
    }

    private void optOut(JSONObject device) {
        optedOut.put(device.optString("deviceId"), device.optBoolean("optedOut"));
    }

    private void analytics(JSONObject body) {
        JSONArray received = body.optJSONArray("events");
        for (int i = 0; received != null && i < received.length(); i++) {
            JSONObject event = received.optJSONObject(i);
            System.out.println("stand-in: event " + event.optString("name") + " " + event.optJSONObject("properties"));
            events.add(event);
        }
    }

    private void ad(HttpExchange exchange, JSONObject request, String base) throws Exception {
        if (isOptedOut(request)) {
            send(exchange, 403, "text/plain", "");
            return;
        }
        if ("none".equals(ad)) {
            send(exchange, 204, "text/plain", "");
            return;
        }
        JSONObject answer = new JSONObject().put("d", "ad-" + ad).put("t", ad.substring(0, 1))
                .put("u", base + "page?impression={impression_id}&type={ad_type}&source={source}")
                .put("i", UUID.randomUUID().toString().replace("-", ""));
        String event = request.optString("eventName", "");
        if (!event.isEmpty()) {
            // The event that triggered this ad stays blacked out for an hour.
            answer.put("e", event).put("b", new JSONObject().put(event, 3600000L));
        }
        if (ad.contains("n")) {
            answer.put("n", new JSONObject().put("t", "Scan {application_name}")
                    .put("c", "Your apps have not been scanned").put("e", "Tap to scan {installed_application_name}")
                    .put("b", "#202040").put("r", "#FFFFFF").put("o", "#C0C0C0").put("x", "#FFD040")
                    .put("u", base + "icon").put("m", "Scan your apps").put("l", false).put("s", false).put("v", false));
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    private JSONObject scan(Map<String, String> form, String base) throws Exception {
        JSONArray hashes = new JSONArray(form.get("json"));
        int threats = 0;
        for (int i = 0; i < hashes.length(); i++) {
            if (flagged.contains(hashes.getString(i))) {
                threats++;
            }
        }
        JSONArray summary = new JSONArray();
        if (threats > 0) {
            summary.put(new JSONObject().put("name", "Flagged application").put("package_count", threats).put("url", base + "threat"));
        }
        // Hashes that are not flagged are unknown here, and count as sent to a deep scan.
        return new JSONObject().put("threats", threats).put("deepscans", hashes.length() - threats).put("summary", summary);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static byte[] icon() throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, new Color(0x30, 0x80, 0xE0).getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String adPage(String base) {
        return "<p id='status'></p>"
            + "<button onclick='device.scan(5);poll()'>Scan</button>"
            + "<button onclick=\"device.install('" + base + "threat?i={impression_id}&t={threat_count}','Install')\">Install</button>"
            + "<button onclick=\"device.close('Close')\">Close</button>"
            + "<a href='#' onclick=\"device.setOptingOut(true);device.close('Opt Out')\">No more messages</a>"
            + "<script>function poll(){var s=document.getElementById('status');"
            + "s.textContent=device.getProgressText()+' '+device.getProgressPercent()+'%';"
            + "if(device.isScanComplete()){s.textContent=device.getThreatCount()+' threats, '+device.getDeepScanCount()+' sent to deep scan';}"
            + "else{setTimeout(poll,500);}}</script>";
    }

    private static String page(String title, String content) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + content + "</body></html>";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, status == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body.length > 0) {
                out.write(body);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String ad = args.length > 1 ? args[1] : "f";
        AdServer server = new AdServer(port, ad, Arrays.asList(args).subList(Math.min(args.length, 2), args.length));
        System.out.println("stand-in ad service on http://localhost:" + server.getPort() + "/ answering ad " + ad);
    }
}
