/*
 * Supplies the two fragments of the favourites pager; the base adapter asks getItem only when the
 * pager first needs a position.
 */
package app.client.android.core.view.adapter.favorite;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.favorite.article.FavoriteEventFragment;
import app.favorite.article.FavoriteFragment;

/**
 * The pages of the favourites screen: favourite events (0) and favourite articles (1). Only the
 * page shown is resumed, and each page loads its list when it is resumed.
 */
public class FavoritePagerAdapter extends FragmentPagerAdapter {

    public final Context context;

    public FavoritePagerAdapter(FragmentManager fragmentManager, Context context) {
        // With this behaviour only the page on screen reaches RESUMED, while the other page stays
        // STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 gives the articles page; getCount keeps positions to 0 and 1.
        return position == 0 ? new FavoriteEventFragment() : new FavoriteFragment();
    }
}
