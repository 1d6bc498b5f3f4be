// Stand-in for the app's backend HTTP API (which can't be had here): a small server on loopback
// with in-memory members. It serves the POST endpoints the app's request classes call (paths
// /api/..., after any /location/language prefix) and answers JSON with a resultCode, 0 when OK.
// Calls for a member are signed as the app signs them: headers barcode_no, app_timestamp and
// app_auth_key = hex SHA-256 of the member's salt followed by the timestamp; a call that is not
// gets 201. The pictures it names (stamps) and those under /images/ are one plain image,
// picture.png. Start it with: java ... server.ApiStubServer [port] (default 18080).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

public class ApiStubServer {

    public final Map<String, Member> members = new ConcurrentHashMap<>();
    /** The terms version the general list serves, with its apply date, description and consent items. */
    public String agreementVersion = "1";
    public String agreementApplyDate = "2024/04/01";
    public String agreementDescription = "The terms of use have been updated.";
    public List<Map<String, Object>> agreementCheckItems = new ArrayList<>(List.of(
            map("type", "termsofuse", "anchor", "terms", "frameId", ""), map("type", "privacypolicy", "anchor", "privacy", "frameId", "")));
    public String minVersion = "1.0.0";
    /** While set, the general list names this image as the default user icon (userdefaulticonurl). */
    public String defaultIconUrl;
    /** While set, the general list answers 40001 and carries this maintenance message. */
    public String maintenanceMessage;
    /** The maintenance item's link; while maintenanceUrl is null, this server's /maintenance page. */
    public String maintenanceLinkTitle = "Details";
    public String maintenanceUrl;
    /** Followed shops, their articles, favourites and nearby information. */
    public final MyShopEndpoints myShop = new MyShopEndpoints();
    public final ShoppingEndpoints shopping = new ShoppingEndpoints();
    /** Shops, check-ins and stamps. */
    public final ShopEndpoints shops = new ShopEndpoints(myShop);
    public final SettingsEndpoints settings = new SettingsEndpoints(this);
    public final CouponEndpoints coupons = new CouponEndpoints();
    public final PrepaidEndpoints prepaid = new PrepaidEndpoints();
    /** LINE's profile API (third_party_api_line_profile): the LINE users' profiles by their access token. */
    public final Map<String, Map<String, Object>> lineProfiles = new ConcurrentHashMap<>();

    final Random random = new SecureRandom();
    int lastBarcode = 100000;
    HttpServer server;

    public ApiStubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new ApiStubServer().start(port);
        System.out.println("API stub server on http://127.0.0.1:" + port);
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/icons/")) { settings.serveIcon(exchange, path); return; }
        if (path.startsWith("/images/") || path.startsWith("/stamp/")) { servePicture(exchange); return; }
        if (path.equals("/line/v2/profile")) { lineProfile(exchange); return; }
        int api = path.indexOf("/api/");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, Object> reply = api < 0 ? null : answer(path.substring(api + 5), form, signedMember(exchange));
        byte[] body = (reply == null ? "{}" : new Gson().toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * The reply of one endpoint, or null when there is no such endpoint. member is the signed-in
     * member of the call, or null.
     */
    synchronized Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        switch (endpoint) {
            case "regist_account_app": {
                Member created = new Member(String.format("2%012d", ++lastBarcode), hex(16), String.format("%04d", random.nextInt(10000)));
                created.deviceToken = form.getOrDefault("deviceToken", "");
                members.put(created.barcodeNo, created);
                return put(ok(), "barcodeNo", created.barcodeNo, "app_auth_salt", created.salt);
            }
            case "auth_app": {
                Member found = members.get(form.getOrDefault("barcodeNo", ""));
                if (found == null || found.deleted || !found.pin.equals(form.get("pin"))) return code(201);
                return put(ok(), "app_auth_salt", found.salt);
            }
            case "restore_account":
                return restore(form.getOrDefault("authType", ""), form.getOrDefault("id", ""), form.getOrDefault("secret", ""));
            case "get_general_list":
                return generalList();
            case "get_shopping_page_info":
                return shopping.page();
        }
        Map<String, Object> couponReply = coupons.answer(endpoint, member);
        if (couponReply != null) return couponReply;
        Map<String, Object> prepaidReply = prepaid.answer(endpoint, form, member);
        if (prepaidReply != null) return prepaidReply;
        Map<String, Object> myShopReply = myShop.answer(endpoint, form, member);
        if (myShopReply != null) return myShopReply;
        Map<String, Object> shopReply = shops.answer(endpoint, form, member);
        if (shopReply != null) return shopReply;
        if (member == null) {
            return endpoint.matches("get_account_info|get_push_status|regist_push_status|update_account|auto_login|check_member|delete_member|delete_account_app|regist_sns") ? code(201) : null;
        }
        Map<String, Object> settingsReply = settings.answer(endpoint, form, member);
        if (settingsReply != null) return settingsReply;
        switch (endpoint) {
            case "get_account_info":
                return member.toAccount();
            case "regist_push_status":
                member.remindPush = form.getOrDefault("remindMessageFlag", member.remindPush);
                member.campaignPush = form.getOrDefault("campaignMessageFlag", member.campaignPush);
                member.deviceToken = form.getOrDefault("deviceToken", member.deviceToken);
                return ok();
            case "update_account":
                member.nickName = form.getOrDefault("nickName", member.nickName);
                member.gender = form.getOrDefault("gender", member.gender);
                member.birthday = form.getOrDefault("birthday", member.birthday);
                member.deviceToken = form.getOrDefault("deviceToken", member.deviceToken);
                member.adid = form.getOrDefault("adID", member.adid);
                return ok();
            case "auto_login": {
                String target = form.getOrDefault("url", "");
                return put(ok(), "url", target.replaceAll("^(https?://[^/]+).*", "$1") + "/auto_login?barcode_no=" + member.barcodeNo
                        + "&token=" + sign(member.salt, "login") + "&redirect=" + URLEncoder.encode(target, StandardCharsets.UTF_8));
            }
            case "check_member":
                return "1".equals(form.get("tel")) && !member.tel.isEmpty() ? code(202) : ok();
            case "delete_member":
                member.tel = "";
                return ok();
            case "delete_account_app":
                member.deleted = true;
                return ok();
            case "regist_sns": {
                String token = form.getOrDefault("idToken", "");
                for (Member m : members.values()) {
                    if (m != member && !token.isEmpty() && (token.equals(m.googleId) || token.equals(m.appleId))) return code(201);
                }
                if ("google".equals(form.get("provider"))) member.googleId = token;
                else if ("apple".equals(form.get("provider"))) member.appleId = token;
                else return code(201);
                return ok();
            }
        }
        return null;
    }

    /**
     * 202: no member has this credential; 203: the member has resigned; 201: the secret is wrong.
     */
    Map<String, Object> restore(String authType, String id, String secret) {
        Member found = null;
        for (Member m : members.values()) {
            if (id.isEmpty()) break;
            if (authType.equals("BARCODE") && m.barcodeNo.equals(id) || authType.equals("MAIL") && m.mail.equals(id)
                    || authType.equals("CARD") && m.cardNo.equals(id) || authType.equals("GOOGLE") && m.googleId.equals(id)
                    || authType.equals("APPLE") && m.appleId.equals(id)) {
                found = m;
            }
        }
        if (found == null) return code(202);
        if (found.deleted) return code(203);
        String expected = authType.equals("MAIL") ? found.password : authType.equals("BARCODE") || authType.equals("CARD") ? found.pin : "";
        if (!expected.equals(secret)) return code(201);
        return put(ok(), "barcodeNo", found.barcodeNo, "app_auth_salt", found.salt);
    }

    Map<String, Object> generalList() {
        List<Object> items = new ArrayList<>();
        items.add(map("key", "agreement", "version", agreementVersion, "applyDate", agreementApplyDate,
                "description", agreementDescription, "checkItems", agreementCheckItems));
        items.add(map("key", "minversion", "value", minVersion));
        if (defaultIconUrl != null) items.add(map("key", "userdefaulticonurl", "value", defaultIconUrl));
        if (maintenanceMessage != null) {
            items.add(map("key", "maintenance", "message", maintenanceMessage, "linkTitle", maintenanceLinkTitle,
                    "url", maintenanceUrl != null ? maintenanceUrl : address() + "/maintenance"));
        }
        return put(code(maintenanceMessage != null ? 40001 : 0), "generalList", items);
    }

    /** This server's own address, http://127.0.0.1:port. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves GET of a picture path: the one plain image, picture.png. */
    void servePicture(HttpExchange exchange) throws IOException {
        byte[] picture = Files.readAllBytes(Paths.get("stubs", "server", "picture.png"));
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, picture.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(picture);
        }
    }

    /** The profile of the LINE user whose access token the X-Line-ChannelToken header carries; 401 for another token. */
    void lineProfile(HttpExchange exchange) throws IOException {
        Map<String, Object> profile = lineProfiles.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Line-ChannelToken")));
        byte[] body = new Gson().toJson(profile == null ? map("message", "invalid token") : profile).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(profile == null ? 401 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    Member signedMember(HttpExchange exchange) {
        Member member = members.get(String.valueOf(exchange.getRequestHeaders().getFirst("barcode_no")));
        String timestamp = exchange.getRequestHeaders().getFirst("app_timestamp");
        if (member == null || member.deleted || timestamp == null) return null;
        return sign(member.salt, timestamp).equals(exchange.getRequestHeaders().getFirst("app_auth_key")) ? member : null;
    }

    static String sign(String salt, String timestamp) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest((salt + timestamp).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String hex(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) hex.append(String.format("%02x", random.nextInt(256)));
        return hex.toString();
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static Map<String, Object> ok() {
        return code(0);
    }

    static Map<String, Object> code(int resultCode) {
        return map("resultCode", resultCode);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    static Map<String, Object> put(Map<String, Object> map, Object... keysAndValues) {
        map.putAll(map(keysAndValues));
        return map;
    }
}
