package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stub API server (see ApiStubServer): shop search, check-in and the stamp book. It
 * holds the shops placed with addShop (position, country, and the prefecture or country the stamp
 * book files them under) and per member the check-ins. Searches measure each shop's distance from
 * the given point and keep the shops within the radius of the search's dist_type, nearest first.
 * A member checks in at a shop at most once a day (301 for the second time).
 */
public class ShopEndpoints {

    /** The country of the app: domestic_flag "1" keeps only its shops. */
    public static final String HOME_COUNTRY = "tw";
    public static final int PAGE_SIZE = 20;
    public static final int CHECK_IN_MILE = 10;
    /** Search radius in metres per dist_type. */
    public static final Map<String, Double> RADIUS = Map.of("passport", 500.0, "checkin", 500.0, "nearbystore", 3000.0, "map", 10000.0);

    /** shop_cd to the shop as the searches return it (plus country_pref_cd, country_pref_name). */
    public final Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
    /** Per member (barcodeNo): the check-ins, oldest first. */
    public final Map<String, List<Map<String, Object>>> checkIns = new HashMap<>();

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    /**
     * countryPrefCode is the shop's prefecture (2 letters) in the home country, else its country
     * (3 letters), with that region's name.
     */
    public void addShop(String shopCode, String name, String address, double latitude, double longitude,
                        String countryCode, String countryPrefCode, String countryPrefName) {
        shops.put(shopCode, ApiStubServer.map("shop_cd", shopCode, "shop_name", name, "address", address,
                "url", "http://127.0.0.1:18080/shop/" + shopCode, "latitude", latitude, "longitude", longitude,
                "country_cd", countryCode, "country_pref_cd", countryPrefCode, "country_pref_name", countryPrefName));
    }

    public List<Map<String, Object>> checkIns(String barcodeNo) {
        return checkIns.computeIfAbsent(barcodeNo, k -> new ArrayList<>());
    }

    /**
     * The reply of one of these endpoints (201 without a signed member), or null for another one.
     */
    Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        if (!endpoint.matches("get_shop_list|check_in|get_checkin_shop_list|get_checkin_history|get_checkin_prefecture_list")) {
            return null;
        }
        if (member == null) return ApiStubServer.code(201);
        List<Map<String, Object>> mine = checkIns(member.barcodeNo);
        switch (endpoint) {
            case "get_shop_list":
                return ApiStubServer.put(ApiStubServer.ok(), "shopList", search(form));
            case "check_in": {
                Map<String, Object> shop = shops.get(form.getOrDefault("shop_cd", ""));
                if (shop == null) return ApiStubServer.code(202);
                String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                for (Map<String, Object> done : mine) {
                    if (done.get("shop_cd").equals(shop.get("shop_cd")) && ((String) done.get("checkin_datetime")).startsWith(today)) {
                        return ApiStubServer.code(301);
                    }
                }
                String stampId = form.getOrDefault("stamp_id", "1");
                Map<String, Object> record = ApiStubServer.map("shop_cd", shop.get("shop_cd"), "shop_name", shop.get("shop_name"),
                        "checkin_datetime", LocalDateTime.now().format(TIME), "stamp_id", stampId, "stamp_index", mine.size() + 1,
                        "stamp_img", "http://127.0.0.1:18080/stamp/" + stampId + "_{size}.png",
                        "country_pref_cd", shop.get("country_pref_cd"), "country_pref_name", shop.get("country_pref_name"));
                mine.add(record);
                return ApiStubServer.put(ApiStubServer.ok(), "mile", CHECK_IN_MILE, "stamp_index", record.get("stamp_index"),
                        "stamp_img", record.get("stamp_img"), "stamp_img_voiceover", "Stamp of " + shop.get("shop_name"),
                        "checkin_datetime", record.get("checkin_datetime"));
            }
            case "get_checkin_shop_list": {
                Map<Object, Map<String, Object>> visited = new LinkedHashMap<>();
                for (int i = mine.size() - 1; i >= 0; i--) visited.putIfAbsent(mine.get(i).get("shop_cd"), shops.get(mine.get(i).get("shop_cd")));
                return ApiStubServer.put(ApiStubServer.ok(), "shopList", new ArrayList<>(visited.values()));
            }
            case "get_checkin_history": {
                List<Map<String, Object>> latestFirst = new ArrayList<>(mine);
                Collections.reverse(latestFirst);
                int page = Math.max(1, parseInt(form.get("page")));
                int from = Math.min((page - 1) * PAGE_SIZE, latestFirst.size());
                int to = Math.min(from + PAGE_SIZE, latestFirst.size());
                return ApiStubServer.put(ApiStubServer.ok(), "count", mine.size(), "checkinList", latestFirst.subList(from, to),
                        "hasNext", to < latestFirst.size());
            }
            default: {
                Map<Object, Map<String, Object>> regions = new LinkedHashMap<>();
                for (Map<String, Object> done : mine) {
                    regions.put(done.get("country_pref_cd"), ApiStubServer.map("country_pref_cd", done.get("country_pref_cd"),
                            "country_pref_name", done.get("country_pref_name"), "stamp_img", done.get("stamp_img")));
                }
                return ApiStubServer.put(ApiStubServer.ok(), "prefectureList", new ArrayList<>(regions.values()));
            }
        }
    }

    List<Map<String, Object>> search(Map<String, String> form) {
        double latitude = Double.parseDouble(form.getOrDefault("latitude", "0"));
        double longitude = Double.parseDouble(form.getOrDefault("longitude", "0"));
        double radius = RADIUS.getOrDefault(form.getOrDefault("dist_type", ""), 0.0);
        final Map<Map<String, Object>, Double> distances = new HashMap<>();
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> shop : shops.values()) {
            double distance = distance(latitude, longitude, (Double) shop.get("latitude"), (Double) shop.get("longitude"));
            if (distance <= radius && (!"1".equals(form.get("domestic_flag")) || HOME_COUNTRY.equals(shop.get("country_cd")))) {
                distances.put(shop, distance);
                found.add(shop);
            }
        }
        found.sort(Comparator.comparing(distances::get));
        int limit = parseInt(form.get("limit"));
        return limit > 0 && found.size() > limit ? found.subList(0, limit) : found;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
