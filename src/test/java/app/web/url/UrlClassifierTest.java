/*
 * Checks that UrlClassifier.getPageType turns site paths into page-type codes, with pattern
 * matches on product and shop-news paths taking precedence and path prefixes deciding otherwise.
 * The type helper wraps each path in one fixed URL around it and classifies it with the context
 * MujiApplication holds.
 */
package app.web.url;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.url.PageType;

import net.velnebex.passport.android.common.MujiApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UrlClassifierTest {

    private static int type(String path) {
        Context context = MujiApplication.appContext;
        return UrlClassifier.getPageType(context, "http://127.0.0.1/tw/en" + path + "?appvi=1");
    }

    @Test
    public void pageTypesFromRegexesThenPrefixes() {
        assertEquals(PageType.ProductDetail.getType(), type("/products/detail/4547"));
        assertEquals(PageType.ProductList.getType(), type("/products/search/tea"));
        // A shop-news path that ends at the slash is a list; one more segment, as on the next
        // line, makes it a detail page.
        assertEquals(PageType.OtherList.getType(), type("/shops/123456/news/"));
        assertEquals(PageType.OtherDetail.getType(), type("/shops/123456/news/7"));
        // A store code must have six digits: the prefixes decide then.
        assertEquals(PageType.SettingProcess.getType(), type("/shops/12345/news/7"));
        // With no pattern match, a bare "/products/" prefix is enough: an id after it means
        // detail, none means list.
        assertEquals(PageType.ProductDetail.getType(), type("/products/4547"));
        assertEquals(PageType.ProductList.getType(), type("/products/"));
        assertEquals(PageType.OtherDetail.getType(), type("/events/spring"));
        assertEquals(PageType.OtherList.getType(), type("/news/"));
    }
}
