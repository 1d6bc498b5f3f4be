/*
 * Shows the favorites pager and reports a page view plus a menu-tap action to analytics when a tab
 * becomes visible. The selected index lives in currentPosition while the fragment runs, is stored
 * on the host activity in onStop, and is read back in onViewCreated, so the pager reopens on the
 * same tab. menuType, taken from the navigation arguments, picks which action labels the tracking
 * sends.
 */
package net.velnebex.passport.android.view.fragment.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import b.y.w;

import app.loyalty.model.tracking.TrackingEvent;
import app.base.BaseFragment;
import net.velnebex.passport.android.util.AnalyticsKeys;
import app.util.AnalyticsTracker;
import app.client.android.core.view.adapter.favorite.FavoritePagerAdapter;
import app.favorite.article.FavoriteFragmentArgs;
import c.c.a.a.PageTracker;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;

import tw.com.mujipassport.android.app.R;

/**
 * Registers itself as an app lifecycle listener. It keeps the selected tab in
 * MainActivity.favoritePosition so the tab survives a stop.
 */
public class FavoriteFragment extends BaseFragment implements MujiApplication.AppLifecycleListener {

  /**
   * Index of the selected pager page, set by onPageSelected and restored from the host activity.
   */
  public int currentPosition;
  /**
   * Transition type from FavoriteFragmentArgs; it keeps the int default 0 when the fragment has no
   * arguments.
   */
  public int menuType;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Adding here and removing in onDestroy keeps the listener list from holding, and calling back
    // into, a destroyed fragment.
    MujiApplication.lifecycleListeners.add(this);
  }

  @Override
  public void onDestroy() {
    MujiApplication.lifecycleListeners.remove(this);
    super.onDestroy();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_favorite, container, false);

    viewPager = (ViewPager) view.findViewById(R.id.favorite_viewpager);

    if (null != getArguments()) {
      FavoriteFragmentArgs.fromBundle(getArguments());
      FavoriteFragmentArgs favoriteFragmentArgs =
          FavoriteFragmentArgs.fromBundle(getArguments());
      menuType = favoriteFragmentArgs.getTransitionType();
    }

    return view;
  }

  public ViewPager viewPager;

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    //ViewPager
    viewPager.addOnPageChangeListener(pageChangeListener);
    FavoritePagerAdapter favoritePagerAdapter = new FavoritePagerAdapter(getChildFragmentManager(), getContext());
    viewPager.setAdapter(favoritePagerAdapter);

    // The cast requires the host activity to be a MainActivity.
    currentPosition = ((MainActivity) getActivity()).favoritePosition;

    viewPager.setCurrentItem(currentPosition, false);

    // Only a start on the first tab is tracked here; later tab changes are tracked in onPageSelected.
    if (currentPosition == 0) {
      trackPageSelected(currentPosition);
    }
  }

  public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(final int position) {
    }

    @Override
    public void onPageSelected(final int position) {
      currentPosition = position;
      w.W();
      trackPageSelected(position);
    }
  };

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    w.W();
    ((MainActivity) getActivity()).favoritePosition = currentPosition;
    super.onStop();
  }

  @Override
  public void onAppStateChanged(boolean isBackground) {
    // isBackground is not checked; the toolbar is shown on either change.
    this.showToolbar();
  }

  @Override
  public void onScreenShown() {
    this.initToolbar();
    this.showToolbar();
    this.setToolbarTitle(getString(R.string.favorite_title),
        getString(R.string.accessibility_favorite_title));
  }

  /**
   * Position 0 tracks the events page and position 1 the articles page, each page name formatted
   * with the country-code string. When menuType equals the MyPage type, the "hmenu" labels are
   * used; otherwise the "fmenu" ones are. Any other position leaves actionValue unset.
   */
  public final void trackPageSelected(int position) {
    final TrackingEvent event = new TrackingEvent();
    if (0 == position) {
      PageTracker.trackPage(new AnalyticsTracker(this.getContext()),
          this.getActivity(),
          this.getString(R.string.page_name_favorite_events,
              this.getString(R.string.adobe_country_code)
          )
      );

      int actionValueIdFavorite;

      if (menuType == AnalyticsKeys.MyPage.getType()) {
        actionValueIdFavorite = R.string.action_value_hmenu_my_event;
      } else {
        actionValueIdFavorite = R.string.action_value_fmenu_fav_event;
      }

      event.actionValue = this.getString(actionValueIdFavorite);
    } else if (1 == position) {
      PageTracker.trackPage(new AnalyticsTracker(this.getContext()),
          this.getActivity(),
          this.getString(R.string.page_name_favorite_Article,
              this.getString(R.string.adobe_country_code)
          )
      );

      int actionValueIdMyArticle;

      if (menuType == AnalyticsKeys.MyPage.getType()) {
        actionValueIdMyArticle = R.string.action_value_hmenu_my_articles;
      } else {
        actionValueIdMyArticle = R.string.action_value_fmenu_fav_articles;
      }

      event.actionValue = this.getString(actionValueIdMyArticle);
    }


    // Runs for every position, so even an untracked tab sends a menu-tap action.
    new AnalyticsTracker(this.getContext()).trackAction(this.getString(R.string.action_menu_tap), event);
  }
}
