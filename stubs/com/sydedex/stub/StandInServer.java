// STAND-IN for the platform's server, for the tests and the example only: not the real server.
package com.sydedex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the platform's server, for the tests and the example only; it is not the real
 * server. It runs in-process on 127.0.0.1 at the port that src/main/assets/SdkBoxZTConfig.xml
 * names, knows one appid/appkey pair, checks each sign the way HttpManager makes it, and answers
 * the SDK's JSON calls from what it is sent: map, init, heartbeat, role report and pay query. It
 * also serves the placeholder icons and an update file. The platform's web pages are not served:
 * the tests play them by calling the objects the pages would reach.
 */
public final class StandInServer {
    public static final String APP_ID = "10001";
    public static final String APP_KEY = "stand-in-app-key";
    public static final String UPDATE_FILE = "/update/game.apk";

    private static StandInServer instance;

    private final String base;
    private final byte[] updateBytes = new byte[200 * 1024];

    /* settings for one run */
    public volatile int update;
    public volatile String updateUrl;
    public volatile String channel;
    public volatile int displayBuoy;
    public volatile int heartBeatStatus;
    public volatile boolean refuseMap;

    /* what came */
    public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    public final Set<String> paidOrders = Collections.synchronizedSet(new HashSet<String>());
    public final List<String> heartBeats = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> firstBoots = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The one server of this JVM, started on first use; settings and records as reset() leaves them.
     */
    public static synchronized StandInServer get() throws IOException {
        if (instance == null) {
            instance = new StandInServer();
        }
        instance.reset();
        return instance;
    }

    private StandInServer() throws IOException {
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/SdkBoxZTConfig.xml")), StandardCharsets.UTF_8);
        Matcher matcher = Pattern.compile("<sdk>\\s*(http://127\\.0\\.0\\.1:(\\d+))\\s*</sdk>").matcher(config);
        if (!matcher.find()) {
            throw new IOException("SdkBoxZTConfig.xml names no address on this machine");
        }
        base = matcher.group(1);
        for (int i = 0; i < updateBytes.length; i++) {
            updateBytes[i] = (byte) (i * 31 + i / 256);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(matcher.group(2))), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public void reset() {
        update = 0;
        updateUrl = "";
        channel = "stand-in";
        displayBuoy = 1;
        heartBeatStatus = 1;
        refuseMap = false;
        reports.clear();
        paidOrders.clear();
        heartBeats.clear();
        firstBoots.clear();
    }

    /** Offers an update (1 forced, other values optional) of the file it serves. */
    public void offerUpdate(int update) {
        this.update = update;
        this.updateUrl = base + UPDATE_FILE;
    }

    public byte[] getUpdateBytes() {
        return updateBytes.clone();
    }

    public String getBase() {
        return base;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(UPDATE_FILE)) {
                send(exchange, "application/vnd.android.package-archive", updateBytes);
            } else if (path.startsWith("/icons/")) {
                send(exchange, "image/png", Files.readAllBytes(Paths.get("src/main/assets", path.substring(7))));
            } else if (path.equals("/index.php")) {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                try (InputStream in = exchange.getRequestBody()) {
                    params.putAll(parse(new String(readAll(in), StandardCharsets.UTF_8)));
                }
                JSONObject answer = answer(params);
                if (answer == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private JSONObject answer(Map<String, String> p) throws JSONException {
        String action = p.get("m") + "/" + p.get("a");
        switch (action) {
            case "index/map":
                if (refuseMap) {
                    return refuse("map refused");
                }
                return ok(new JSONObject()
                        .put("USER_INIT", base + "/index.php?g=api&m=index&a=init")
                        .put("H5_LOGIN_MOBILE", base + "/h5/login")
                        .put("H5_USER_CENTER", base + "/h5/user")
                        .put("HEART_BEAT", base + "/index.php?g=api&m=user&a=onlineDate")
                        .put("H5_MOBILE_PAY", base + "/h5/pay")
                        .put("DOAMIN", base)
                        .put("PAY_QUERY", base + "/index.php?g=api&m=pay&a=query")
                        .put("REPORT_DATA", base + "/index.php?g=api&m=role&a=report")
                        .put("SDK_ICON", base + "/icons/icon_ball.png")
                        .put("ICON_LEFT_LABEL", base + "/icons/icon_left_label.png")
                        .put("ICON_RIGHT_LABEL", base + "/icons/icon_right_label.png"));
            case "index/init":
                if (!signed(p, "appid", "channel", "version", "system", "machine_code")) {
                    return refuse("sign error");
                }
                firstBoots.add(p.get("is_first_boot"));
                return ok(new JSONObject()
                        .put("box_url", base + "/box/download")
                        .put("channel", channel)
                        .put("isdisplay_buoy", displayBuoy)
                        .put("isdisplay_ad", 0)
                        .put("register_enabled", 1)
                        .put("platform_money_enabled", 1)
                        .put("name_auth_enabled", 1)
                        .put("bind_mobile_enabled", 0)
                        .put("ad_pic", "")
                        .put("ad_url", "")
                        .put("discount", "9.5")
                        .put("update", update)
                        .put("udpate_url", updateUrl));
            case "user/onlineDate":
                heartBeats.add(p.get("uid"));
                JSONObject heartBeat = new JSONObject().put("status", heartBeatStatus)
                        .put("msg", heartBeatStatus == 1 ? "ok" : "online time rule " + heartBeatStatus);
                if (heartBeatStatus == 4) {
                    heartBeat.put("data", new JSONObject().put("url", base + "/h5/bind?uid=" + p.get("uid")));
                }
                return heartBeat;
            case "role/report":
                if (!signed(p, "type", "channel", "appid", "deviceID", "userID", "serverID", "serverName",
                        "roleID", "roleName", "roleLevel", "money", "vip")) {
                    return refuse("sign error");
                }
                reports.add(p);
                return ok(new JSONObject());
            case "pay/query":
                if (!signed(p, "orderID")) {
                    return refuse("sign error");
                }
                return ok(new JSONObject().put("order_status", paidOrders.contains(p.get("orderID")) ? 1 : 0));
            default:
                return null;
        }
    }

    /**
     * The sign is the MD5 of "k1=v1&k2=v2...&kn=vn" followed by the app key; an unknown appid
     * fails as a bad sign.
     */
    private boolean signed(Map<String, String> p, String... keys) {
        if (p.containsKey("appid") && !APP_ID.equals(p.get("appid"))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append(text.length() == 0 ? "" : "&").append(key).append('=').append(p.getOrDefault(key, ""));
        }
        return md5(text + APP_KEY).equals(p.get("sign"));
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("status", 1).put("msg", "ok").put("data", data);
    }

    private static JSONObject refuse(String msg) throws JSONException {
        return new JSONObject().put("status", 0).put("msg", msg);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
