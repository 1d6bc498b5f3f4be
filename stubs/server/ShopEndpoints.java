package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the backend's shop search (part of the stub API server, see ApiStubServer): the
 * shops a run or test adds with addShop, and each member's check-ins (checkIn). get_shop_list
 * answers the shops within the reach of the asked dist type around a point, nearest first, with
 * their distance in metres; get_check_in_shop_list the shops the signed member checked in at,
 * the latest first. A shop added here can be followed too (MyShopEndpoints).
 */
public class ShopEndpoints {
    public final MyShopEndpoints myShop;
    public final Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
    /** Barcode number to the codes of the shops checked in at, oldest first. */
    public final Map<String, List<String>> checkIns = new LinkedHashMap<>();

    public ShopEndpoints(MyShopEndpoints myShop) {
        this.myShop = myShop;
    }

    public synchronized void addShop(String shopCode, String shopName, String countryCode, double latitude, double longitude, String address) {
        shops.put(shopCode, ApiStubServer.map("shopCode", shopCode, "shopName", shopName, "shopId", shopCode,
                "countryCode", countryCode, "address", address, "url", "http://127.0.0.1:18080/shop/" + shopCode,
                "latitude", latitude, "longitude", longitude));
        myShop.addShop(shopCode, shopName, "http://127.0.0.1:18080/shop/" + shopCode);
    }

    public synchronized void checkIn(String barcodeNo, String shopCode) {
        List<String> codes = checkIns.computeIfAbsent(barcodeNo, key -> new ArrayList<>());
        codes.remove(shopCode);
        codes.add(shopCode);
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

    synchronized Map<String, Object> search(Map<String, String> form) {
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
                found.add(ApiStubServer.put(new LinkedHashMap<>(shop), "distance", Math.round(distance)));
            }
        }
        found.sort((a, b) -> Long.compare((Long) a.get("distance"), (Long) b.get("distance")));
        return ApiStubServer.put(ApiStubServer.ok(), "shopList", found);
    }

    synchronized Map<String, Object> checkedIn(Member member) {
        List<Object> found = new ArrayList<>();
        List<String> codes = checkIns.getOrDefault(member.barcodeNo, new ArrayList<>());
        for (int i = codes.size() - 1; i >= 0; i--) {
            if (shops.containsKey(codes.get(i))) found.add(shops.get(codes.get(i)));
        }
        return ApiStubServer.put(ApiStubServer.ok(), "shopList", found);
    }

    /**
     * Great-circle distance in metres.
     */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
