// Stand-in for the backend's shopping top page (part of the stub API server, see ApiStubServer):
// get_shopping_page_info serves the sections a run or test puts here, each in the order added.
// Banners and articles are maps made by banner(...), new items by product(...).
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShoppingEndpoints {
    public final List<Map<String, Object>> maintenanceMessages = new ArrayList<>();
    public final List<Map<String, Object>> specialArticles = new ArrayList<>();
    public final List<Map<String, Object>> newItems = new ArrayList<>();
    public final List<Map<String, Object>> firstFreeArea = new ArrayList<>();
    public final List<Map<String, Object>> secondFreeArea = new ArrayList<>();
    public final List<Map<String, Object>> thirdFreeArea = new ArrayList<>();
    public final List<Map<String, Object>> menuBanners = new ArrayList<>();
    /** Category name to its articles. */
    public final Map<String, List<Map<String, Object>>> categories = new LinkedHashMap<>();

    public void addMessage(String message, String url) {
        maintenanceMessages.add(ApiStubServer.map("message", message, "url", url));
    }

    public static Map<String, Object> banner(String title, String imageUrl, String linkUrl) {
        return ApiStubServer.map("title", title, "image_url", imageUrl, "link_url", linkUrl);
    }

    public static Map<String, Object> product(String imageUrl, String category, String title, String linkUrl) {
        return ApiStubServer.put(banner(title, imageUrl, linkUrl), "category", category);
    }

    Map<String, Object> page() {
        List<Object> categoryList = new ArrayList<>();
        for (Map.Entry<String, List<Map<String, Object>>> category : categories.entrySet()) {
            categoryList.add(ApiStubServer.map("name", category.getKey(), "article_list", category.getValue()));
        }
        return ApiStubServer.put(ApiStubServer.ok(), "maintenance_message_list", maintenanceMessages,
                "special_article_list", specialArticles, "product_search_result_list", newItems,
                "first_free_editor_area_list", firstFreeArea, "second_free_editor_area_list", secondFreeArea,
                "third_free_editor_area_list", thirdFreeArea, "menu_banner_list", menuBanners, "category_list", categoryList);
    }
}
