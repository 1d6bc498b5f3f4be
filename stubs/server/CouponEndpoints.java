// Stand-in for the backend's coupons (part of the stub API server, see ApiStubServer): each
// member's coupons (gifts), kept per barcode number; get_gift_list serves the signed member's
// coupons in the order a run or test added them.
package server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CouponEndpoints {
    public final Map<String, List<Map<String, Object>>> coupons = new ConcurrentHashMap<>();

    /**
     * Gives the member a coupon. usePlace: "0" usable anywhere, "1" the online store, "2" real stores;
     * giftImageUrl "" for none.
     */
    public Map<String, Object> add(Member member, String giftId, String giftName, String usePlace, String termsOfUse, String giftImageUrl) {
        Map<String, Object> gift = ApiStubServer.map("giftId", giftId, "giftCode", "G" + giftId, "giftName", giftName,
                "usePlace", usePlace, "termsOfUse", termsOfUse, "giftImageUrl", giftImageUrl, "activeFlag", 1);
        coupons.computeIfAbsent(member.barcodeNo, k -> new ArrayList<>()).add(gift);
        return gift;
    }

    /**
     * The reply of a coupon endpoint, or null when endpoint is not one.
     */
    Map<String, Object> answer(String endpoint, Member member) {
        if (!endpoint.equals("get_gift_list")) return null;
        if (member == null) return ApiStubServer.code(201);
        return ApiStubServer.put(ApiStubServer.ok(), "giftList", coupons.getOrDefault(member.barcodeNo, new ArrayList<>()));
    }
}
