/*
 * A FragmentPagerAdapter with four fixed pages. getItem creates the page fragment for a position,
 * and getPageTitle looks up the string resource for the same position in the same order.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps off-screen pages at STARTED, so only the visible
 * page gets onResume.
 */
package shared.app.android.core.view.adapter.myshop;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.myshop.article2.MyShopArticleFragment;
import app.myshop.article2.MyShopStoreArticleFragment;
import app.myshop.article2.MyShopNoticeFragment;
import app.myshop.article2.MyShopTabArticleFragment;

import tw.com.mujipassport.android.app.R;

/**
 * The four pages of the My shop tab: all articles (0), type "1" (1), type "2" (2) and the notices
 * (3). Only the page shown is resumed, and a page decides on resume whether to load again.
 */
public class MyShopPagerAdapter extends FragmentPagerAdapter {

    public final Context context;

    public MyShopPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Must match the length of the titles array and the cases of getItem.
        return 4;
    }

    /**
     * The tab strip's titles.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // The index equals the position, so position must be 0..3; title 3 goes with the notice
        // page.
        int[] titles = {R.string.my_shop_tab_title_all, R.string.my_shop_tab_title_muji, R.string.my_shop_tab_title_shop,
                R.string.my_shop_tab_title_event};
        return context.getString(titles[position]);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MyShopTabArticleFragment();
            case 1:
                return new MyShopArticleFragment();
            case 2:
                return new MyShopStoreArticleFragment();
            // default serves position 3. FragmentPagerAdapter calls getItem only when no fragment
            // for that page is already attached, and reuses the existing one otherwise.
            default:
                return new MyShopNoticeFragment();
        }
    }
}
