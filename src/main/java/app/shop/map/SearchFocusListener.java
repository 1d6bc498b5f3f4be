/*
 * Reacts to focus changes on the search view by switching the fragment's background view between
 * visible and gone. It also swaps the search view's separator drawable to match.
 */
package app.shop.map;

import android.view.View;

import androidx.appcompat.widget.SearchView;

import net.velnebex.passport.android.view.fragment.shopSearch.ShopSearchFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Shows the background view and switches the separator line while the search view has focus.
 */
public class SearchFocusListener implements View.OnFocusChangeListener {
    public final ShopSearchFragment fragment;
    public final SearchView searchView;

    public SearchFocusListener(ShopSearchFragment fragment, SearchView searchView) {
        this.fragment = fragment;
        this.searchView = searchView;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            fragment.backgroundView.setVisibility(View.VISIBLE);
            searchView.setBackgroundResource(R.drawable.search_view_separator_line_on_focused);
        } else {
            // GONE rather than INVISIBLE also takes the background view out of layout, so it uses
            // no space while the search is unfocused.
            fragment.backgroundView.setVisibility(View.GONE);
            searchView.setBackgroundResource(R.drawable.search_view_separator_line);
        }
    }
}
