/*
 * Supplies ViewPager pages for the feature area. instantiateItem inflates a page for the article
 * at that position, fills its title, content description and image, attaches it to the container,
 * and returns the page itself as the key. isViewFromObject then compares that key by identity, and
 * destroyItem removes it. Pages are never reused; each instantiate inflates a new one.
 */
package app.shopping.listing;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

import app.image.ImageLoader;
import net.velnebex.passport.android.model.shopping.MenuBanner;

import tw.com.mujipassport.android.app.R;

/**
 * The feature area's pages: one article a page, its image over its title. A page with a linkUrl
 * opens it when tapped.
 */
public class FeatureAreaAdapter extends PagerAdapter {
    public Context context;
    public List<MenuBanner> articles;
    public ItemClickHandler listener;

    public FeatureAreaAdapter(Context context, List<MenuBanner> articles, ItemClickHandler listener) {
        this.context = context;
        this.articles = articles;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MenuBanner article = articles.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.menu_area_recycler, container, false);
        ImageView imageView = page.findViewById(R.id.menu_area_image);
        ((TextView) page.findViewById(R.id.menu_area_title)).setText(article.title);
        // The title doubles as the image's content description, so a null title leaves the image
        // without one.
        imageView.setContentDescription(article.title);
        ImageLoader.loadImage(context, article.imageUrl, null, imageView, page.findViewById(R.id.menu_area_image_loading), -1, -1, null, true);
        // An empty or null linkUrl leaves the page with no click listener, so tapping it does
        // nothing.
        if (!TextUtils.isEmpty(article.linkUrl)) {
            page.setOnClickListener(new ArticleLinkClickListener(context, listener, article));
        }
        // PagerAdapter expects instantiateItem to add its view to the container before returning
        // it; without this the page would not appear.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
