/*
 * Touching the view this listener is attached to drops search focus without taking over the touch.
 */
package app.shop.map;

import android.view.MotionEvent;
import android.view.View;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

/**
 * Clears the focus of the search view on touch.
 */
public class SearchTouchListener implements View.OnTouchListener {
    public final ShopSearchFragment fragment;

    public SearchTouchListener(ShopSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        fragment.searchView.clearFocus();
        // Returning false leaves the touch unconsumed, so the view's normal touch and click
        // handling still runs.
        return false;
    }
}
