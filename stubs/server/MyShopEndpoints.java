// Stand-in for the backend's My shop tab and favourites (part of the stub API server, see
// ApiStubServer). It holds shops, their articles and notices, information near each shop, and per
// member the followed shops, favourite articles and favourite events; place data with the add...
// methods. Lists come in pages of PAGE_SIZE with hasNext; news ids travel as "newsid".
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyShopEndpoints {

    public static final int PAGE_SIZE = 20;

    /** shopCode to {shopCode, name, url}. */
    public final Map<String, Map<String, Object>> shops = new LinkedHashMap<>();
    /** Every article and notice: newsId, shopCode ("" for MUJI's own), type, title, ... */
    public final List<Map<String, Object>> news = new ArrayList<>();
    /** shopCode to the information near it. */
    public final Map<String, List<Map<String, Object>>> nearby = new HashMap<>();
    /** Per member (barcodeNo): followed shop codes, favourite news ids, favourite events. */
    public final Map<String, Set<String>> follows = new HashMap<>();
    public final Map<String, Set<String>> favoriteArticles = new HashMap<>();
    public final Map<String, List<Map<String, Object>>> favoriteEvents = new HashMap<>();
    /** newsId to the number of times members opened it. */
    public final Map<String, Integer> views = new HashMap<>();

    public void addShop(String shopCode, String name, String url) {
        shops.put(shopCode, ApiStubServer.map("shopCode", shopCode, "name", name, "url", url));
    }

    /** imageUrl (as in addNearbyInfo and addFavoriteEvent): the picture's address, "" for none. */
    public void addNews(String newsId, String shopCode, String type, String title, String publishDate, String imageUrl) {
        news.add(ApiStubServer.map("newsId", newsId, "shopCode", shopCode, "type", type, "title", title,
                "description", title + " (details)", "imageUrl", imageUrl, "linkUrl", "http://127.0.0.1:18080/news/" + newsId,
                "publishDate", publishDate, "shopEventEndFlag", "0"));
    }

    public void addNearbyInfo(String shopCode, String title, int distance, String imageUrl) {
        nearby.computeIfAbsent(shopCode, k -> new ArrayList<>()).add(ApiStubServer.map("imageUrl", imageUrl, "subTitle",
                "Near " + shopCode, "title", title, "distance", distance, "linkUrl", "http://127.0.0.1:18080/nearby/" + title));
    }

    public void addFavoriteEvent(String barcodeNo, String id, String title, String publishDate, String imageUrl) {
        favoriteEvents.computeIfAbsent(barcodeNo, k -> new ArrayList<>()).add(ApiStubServer.map("id", id, "title", title,
                "imageUrl", imageUrl, "linkUrl", "http://127.0.0.1:18080/event/" + id, "publishDate", publishDate));
    }

    public Set<String> follows(String barcodeNo) {
        return follows.computeIfAbsent(barcodeNo, k -> new LinkedHashSet<>());
    }

    public Set<String> favoriteArticles(String barcodeNo) {
        return favoriteArticles.computeIfAbsent(barcodeNo, k -> new LinkedHashSet<>());
    }

    /**
     * The reply of one of these endpoints (201 without a signed member), or null for another one.
     */
    Map<String, Object> answer(String endpoint, Map<String, String> form, Member member) {
        if (!endpoint.matches("get_favorite_store_list|regist_favorite_store|delete_favorite_store_list|get_news_list"
                + "|get_news_detail|regist_news_view|regist_favorite_article|delete_favorite_article"
                + "|get_favorite_article_count|get_favorite_article_list|get_favorite_event_list|delete_favorite_event|get_nearby_info")) {
            return null;
        }
        if (member == null) return ApiStubServer.code(201);
        String newsId = form.getOrDefault("newsid", "");
        Map<String, Object> article = find(newsId);
        int page = Math.max(1, parseInt(form.get("page")));
        switch (endpoint) {
            case "get_favorite_store_list": {
                List<Object> list = new ArrayList<>();
                for (String code : follows(member.barcodeNo)) list.add(shops.get(code));
                return ApiStubServer.put(ApiStubServer.ok(), "favoriteStoreList", list);
            }
            case "regist_favorite_store": {
                String code = form.getOrDefault("shopCode", "");
                if (!shops.containsKey(code)) return ApiStubServer.code(202);
                return follows(member.barcodeNo).add(code) ? ApiStubServer.ok() : ApiStubServer.code(301);
            }
            case "delete_favorite_store_list":
                follows(member.barcodeNo).removeAll(List.of(form.getOrDefault("shop_list", "").split(",")));
                return ApiStubServer.ok();
            case "get_news_list": {
                String type = form.getOrDefault("type", "");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> item : news) {
                    String itemType = (String) item.get("type");
                    String category = itemType.startsWith("EVENT") ? "3" : itemType;
                    String shop = (String) item.get("shopCode");
                    if ((type.isEmpty() || type.equals(category)) && (shop.isEmpty() || follows(member.barcodeNo).contains(shop))) {
                        found.add(forMember(item, member));
                    }
                }
                found.sort((a, b) -> ((String) b.get("publishDate")).compareTo((String) a.get("publishDate")));
                return page(found, page, "newsList");
            }
            case "get_news_detail":
                return article == null ? ApiStubServer.code(202) : ApiStubServer.put(ApiStubServer.ok(), "news", forMember(article, member));
            case "regist_news_view":
                if (article == null) return ApiStubServer.code(202);
                views.merge(newsId, 1, Integer::sum);
                return ApiStubServer.ok();
            case "regist_favorite_article":
            case "delete_favorite_article":
                if (article == null) return ApiStubServer.code(202);
                if (endpoint.startsWith("regist")) favoriteArticles(member.barcodeNo).add(newsId);
                else favoriteArticles(member.barcodeNo).remove(newsId);
                return ApiStubServer.put(ApiStubServer.ok(), "count", followers(newsId));
            case "get_favorite_article_count":
                if (article == null) return ApiStubServer.code(202);
                return ApiStubServer.put(ApiStubServer.ok(), "count", favoriteArticles(member.barcodeNo).contains(newsId) ? 1 : 0);
            case "get_favorite_article_list": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (String id : favoriteArticles(member.barcodeNo)) {
                    Map<String, Object> item = find(id);
                    list.add(ApiStubServer.map("id", id, "title", item.get("title"), "imageUrl", item.get("imageUrl"),
                            "linkUrl", item.get("linkUrl"), "publishDate", item.get("publishDate")));
                }
                Collections.reverse(list);
                return page(list, page, "favoriteArticleList");
            }
            case "get_favorite_event_list": {
                List<Map<String, Object>> list = new ArrayList<>(favoriteEvents.getOrDefault(member.barcodeNo, List.of()));
                Collections.reverse(list);
                return page(list, page, "favoriteEventList");
            }
            case "delete_favorite_event":
                favoriteEvents.getOrDefault(member.barcodeNo, new ArrayList<>()).removeIf(e -> e.get("id").equals(form.get("eventId")));
                return ApiStubServer.ok();
            default: {
                List<Object> list = new ArrayList<>();
                for (String code : form.getOrDefault("shopIds", "").split(",")) {
                    Map<String, Object> shop = shops.get(code);
                    if (shop == null || !nearby.containsKey(code)) continue;
                    list.add(ApiStubServer.map("shopId", code, "shopUrl", shop.get("url"), "shopName", shop.get("name"),
                            "nearbyInfoList", nearby.get(code)));
                }
                return ApiStubServer.put(ApiStubServer.ok(), "nearbyInfoAllList", list);
            }
        }
    }

    Map<String, Object> find(String newsId) {
        for (Map<String, Object> item : news) if (item.get("newsId").equals(newsId)) return item;
        return null;
    }

    int followers(String newsId) {
        int count = 0;
        for (Set<String> ids : favoriteArticles.values()) if (ids.contains(newsId)) count++;
        return count;
    }

    /**
     * The item with the member's favourite state and the follower count; an event can't be
     * followed, so it has no count.
     */
    Map<String, Object> forMember(Map<String, Object> item, Member member) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        if (!((String) item.get("type")).startsWith("EVENT")) copy.put("followCount", followers((String) item.get("newsId")));
        copy.put("followed", favoriteArticles(member.barcodeNo).contains(item.get("newsId")));
        return copy;
    }

    static Map<String, Object> page(List<?> all, int page, String key) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        return ApiStubServer.put(ApiStubServer.ok(), key, new ArrayList<>(all.subList(from, to)), "hasNext", to < all.size());
    }

    static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 1;
        }
    }
}
