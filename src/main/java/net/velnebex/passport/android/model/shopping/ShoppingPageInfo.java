/*
 * Builds every section in one pass of the constructor over the reply. Three helpers carry the null
 * handling. array gives an empty array for a missing key or object, text gives "" for a missing or
 * null value, and banners reads a list of title, image and link entries through both of them. Each
 * section is read on its own, so a missing section leaves the others intact.
 */
package net.velnebex.passport.android.model.shopping;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The shopping top page: the list of each section, in the reply's order. A section the reply
 * lacks is an empty list, and a missing or null text is "".
 */
public class ShoppingPageInfo {
    public List<MaintenanceMessage> maintenanceList = new ArrayList<>();
    /**
     * The lists without an initialiser are always assigned in the constructor from banners, which
     * always returns a new list.
     */
    public List<MenuBanner> specialArticleList;
    public List<SearchResultProductList> productSearchResultList = new ArrayList<>();
    public List<MenuBanner> firstFreeEditorAreaList;
    public List<MenuBanner> secondFreeEditorAreaList;
    public List<MenuBanner> thirdFreeEditorAreaList;
    public List<MenuBanner> menuBannerList;
    public List<CategoryItem> categoryItems = new ArrayList<>();

    /** A CMS category: its name over its articles, shown two to a row. */
    public static class CategoryItem {
        public String name;
        public List<MenuBanner> articleList;
    }

    public ShoppingPageInfo(JSONObject json) {
        JSONArray messages = array(json, "maintenance_message_list");
        for (int i = 0; i < messages.length(); i++) {
            MaintenanceMessage message = new MaintenanceMessage();
            // optJSONObject gives null for an element that is not an object, and text then returns
            // "". Such an element still adds an entry, with empty texts.
            message.message = text(messages.optJSONObject(i), "message");
            message.url = text(messages.optJSONObject(i), "url");
            maintenanceList.add(message);
        }
        specialArticleList = banners(json, "special_article_list");
        JSONArray products = array(json, "product_search_result_list");
        for (int i = 0; i < products.length(); i++) {
            SearchResultProductList product = new SearchResultProductList();
            product.imageUrl = text(products.optJSONObject(i), "image_url");
            product.category = text(products.optJSONObject(i), "category");
            product.title = text(products.optJSONObject(i), "title");
            product.linkUrl = text(products.optJSONObject(i), "link_url");
            productSearchResultList.add(product);
        }
        firstFreeEditorAreaList = banners(json, "first_free_editor_area_list");
        secondFreeEditorAreaList = banners(json, "second_free_editor_area_list");
        thirdFreeEditorAreaList = banners(json, "third_free_editor_area_list");
        menuBannerList = banners(json, "menu_banner_list");
        JSONArray categories = array(json, "category_list");
        for (int i = 0; i < categories.length(); i++) {
            CategoryItem category = new CategoryItem();
            category.name = text(categories.optJSONObject(i), "name");
            // A category's articles use the same banner reader, so a category without article_list
            // gets an empty list.
            category.articleList = banners(categories.optJSONObject(i), "article_list");
            categoryItems.add(category);
        }
    }

    static List<MenuBanner> banners(JSONObject json, String key) {
        List<MenuBanner> banners = new ArrayList<>();
        JSONArray items = array(json, key);
        for (int i = 0; i < items.length(); i++) {
            MenuBanner banner = new MenuBanner();
            banner.title = text(items.optJSONObject(i), "title");
            banner.imageUrl = text(items.optJSONObject(i), "image_url");
            banner.linkUrl = text(items.optJSONObject(i), "link_url");
            banners.add(banner);
        }
        return banners;
    }

    static JSONArray array(JSONObject json, String key) {
        // A null object, such as one from a non-object array element, gives a new empty array, and
        // so does a missing or non-array value. Callers can therefore loop without checks.
        JSONArray array = json == null ? null : json.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so both give "". Example:
        // {"url": null} gives "" for url.
        return json == null || json.isNull(key) ? "" : json.optString(key);
    }
}
