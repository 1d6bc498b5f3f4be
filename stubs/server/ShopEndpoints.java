// Stand-in for the backend's shop search, check-in and stamp book (part of the stub API server, see
// ApiStubServer). It holds the shops placed with addShop (position, country, and the prefecture or
// country the stamp book files them under; each is also a shop the member can follow, in
// MyShopEndpoints) and per member the check-ins. get_shop_list measures each shop's distance from
// the given point and keeps the shops within the reach of the asked distType, nearest first, with
// the distance in metres and whether the member follows them. A member checks in at a shop at most
// once a day (301 for the second time), which adds CHECK_IN_MILE to the member's miles;
// get_check_in_shop_list gives the shops checked in at, the latest first.
package server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopEndpoints {

    public static final int PAGE_SIZE = 20;
    public static final int CHECK_IN_MILE = 10;

    /** shopCode to the shop as the searches return it (plus countryPrefCode, countryPrefName). */
    public final Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
    /** Per member (barcodeNo): the check-ins, oldest first. */
    public final Map<String, List<Map<String, Object>>> checkIns = new HashMap<>();
    final MyShopEndpoints myShop;

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    public ShopEndpoints(MyShopEndpoints myShop) {
        this.myShop = myShop;
    }

    /**
     * countryPrefCode is the shop's prefecture (2 letters) in the app's own country, else its
     * country (3 letters), with that region's name.
     */
    public synchronized void addShop(String shopCode, String shopName, String countryCode, double latitude, double longitude,
                                     String address, String countryPrefCode, String countryPrefName) {
        String url = "http://127.0.0.1:18080/shop/" + shopCode;
        shops.put(shopCode, ApiStubServer.map("shopCode", shopCode, "shopName", shopName, "countryCode", countryCode,
                "address", address, "url", url, "latitude", latitude, "longitude", longitude,
                "countryPrefCode", countryPrefCode, "countryPrefName", countryPrefName));
        myShop.addShop(shopCode, shopName, url);
    }

    /** A shop the stamp book files under no region. */
    public void addShop(String shopCode, String shopName, String countryCode, double latitude, double longitude, String address) {
        addShop(shopCode, shopName, countryCode, latitude, longitude, address, "", "");
    }

    /** Records a check-in of the member at the shop now, as check_in does. */
    public synchronized void checkIn(String barcodeNo, String shopCode) {
        Member member = new Member(barcodeNo, "", "");
        answer("check_in", Map.of("shop_cd", shopCode), member);
    }

    public List<Map<String, Object>> checkIns(String barcodeNo) {
        return checkIns.computeIfAbsent(barcodeNo, k -> new ArrayList<>());
    }

    /** The shop as one member sees it. */
    Map<String, Object> forMember(Map<String, Object> shop, Member member) {
        return ApiStubServer.put(new LinkedHashMap<>(shop), "favoriteFlag", myShop.follows(member.barcodeNo).contains(shop.get("shopCode")) ? "1" : "0");
    }

    /**
     * The reply of one of these endpoints (201 without a signed member), or null for another one.
     */
    synchronized Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        if (!endpoint.matches("get_shop_list|check_in|get_check_in_shop_list|get_check_in_history|get_check_in_prefecture_list")) {
            return null;
        }
        if (member == null) return ApiStubServer.code(201);
        List<Map<String, Object>> mine = checkIns(member.barcodeNo);
        switch (endpoint) {
            case "get_shop_list":
                return search(form, member);
            case "check_in": {
                Map<String, Object> shop = shops.get(form.getOrDefault("shop_cd", ""));
                if (shop == null) return ApiStubServer.code(202);
                String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
                for (Map<String, Object> done : mine) {
                    if (done.get("shop_cd").equals(shop.get("shopCode")) && ((String) done.get("checkin_datetime")).startsWith(today)) {
                        return ApiStubServer.code(301);
                    }
                }
                String stampId = form.getOrDefault("stamp_id", "1");
                Map<String, Object> record = ApiStubServer.map("shop_cd", shop.get("shopCode"), "shop_name", shop.get("shopName"),
                        "checkin_datetime", LocalDateTime.now().format(TIME), "stamp_id", stampId, "stamp_index", mine.size() + 1,
                        "stamp_img", "http://127.0.0.1:18080/stamp/" + stampId + "_{size}.png",
                        "country_pref_cd", shop.get("countryPrefCode"), "country_pref_name", shop.get("countryPrefName"));
                mine.add(record);
                member.totalMile += CHECK_IN_MILE;
                return ApiStubServer.put(ApiStubServer.ok(), "mile", CHECK_IN_MILE, "stamp_index", record.get("stamp_index"),
                        "stamp_img", record.get("stamp_img"), "stamp_img_voiceover", "Stamp of " + shop.get("shopName"),
                        "checkin_datetime", record.get("checkin_datetime"));
            }
            case "get_check_in_shop_list": {
                Map<Object, Map<String, Object>> visited = new LinkedHashMap<>();
                for (int i = mine.size() - 1; i >= 0; i--) {
                    visited.putIfAbsent(mine.get(i).get("shop_cd"), forMember(shops.get(mine.get(i).get("shop_cd")), member));
                }
                return ApiStubServer.put(ApiStubServer.ok(), "shopList", new ArrayList<>(visited.values()));
            }
            case "get_check_in_history": {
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

    /**
     * How far from the point each dist type reaches, in metres.
     */
    static double reach(String distType) {
        switch (distType) {
            case "checkin":
                return 200;
            case "passport":
                return 1000;
            case "nearbystore":
                return 5000;
            default:
                return 30000;
        }
    }

    Map<String, Object> search(Map<String, String> form, Member member) {
        double latitude;
        double longitude;
        try {
            latitude = Double.parseDouble(form.getOrDefault("latitude", ""));
            longitude = Double.parseDouble(form.getOrDefault("longitude", ""));
        } catch (NumberFormatException e) {
            return ApiStubServer.code(301);
        }
        double reach = reach(form.getOrDefault("distType", ""));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> shop : shops.values()) {
            double distance = distance(latitude, longitude, (Double) shop.get("latitude"), (Double) shop.get("longitude"));
            if (distance <= reach) {
                found.add(ApiStubServer.put(forMember(shop, member), "distance", Math.round(distance)));
            }
        }
        found.sort((x, y) -> Long.compare((Long) x.get("distance"), (Long) y.get("distance")));
        return ApiStubServer.put(ApiStubServer.ok(), "shopList", found);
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
