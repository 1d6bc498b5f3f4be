/*
 * Hosts a tabbed ViewPager page. The tab layout is scrollable or fixed, depending on the language
 * setting that matches the app locale. The pager reopens at the last stored tab, and launch
 * arguments can trigger a news-detail request for an id taken from "target". Page selection
 * records an analytics action and updates currentTab, which onStop stores. The fragment registers
 * itself as an app lifecycle listener so that it reloads on any state change. It also keeps two
 * per-tab Boolean maps: tabFlags, read as false when absent, and tabFlagDefaults, read as true
 * when absent. onPause resets tabFlags.
 */
package net.velnebex.passport.android.view.fragment.myshop;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import b.y.w;

import com.google.android.material.tabs.TabLayout;

import app.api.MyShopRequest;
import shared.app.android.core.api.NewsDetailCallback;
import app.api.params.ApiParamsBuilder;
import app.net.RequestParams;
import app.data.AppDataCleaner;
import app.loyalty.model.tracking.TrackingEvent;
import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.url.UrlBuilder;
import shared.app.android.core.view.adapter.myshop.MyShopPagerAdapter;
import app.myshop.article2.MyShopTabFragmentArgs;
import app.myshop.article2.MyShopTabFragmentCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.velnebex.passport.android.MainActivity;
import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;

import tw.com.mujipassport.android.app.R;

public class MyShopTabFragment extends BaseFragment implements MujiApplication.AppLifecycleListener
{

    public ViewPager viewPager;

    public MyShopRequest newsDetailManager;

    /**
     * Updated on every page selection and stored on stop under "currentMyShopTab".
     */
    public int currentTab;

    public Map<String, Boolean> tabFlags = new HashMap<>();

    /**
     * Tab Flags default value
     */
    public Map<String, Boolean> tabFlagDefaults = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here makes onAppStateChanged reload this fragment when the app state changes.
        MujiApplication.lifecycleListeners.add(MyShopTabFragment.this);
    }

    @Override
    public void onDestroy() {
        // Pairs with the add in onCreate. The list is reached through the class, so without this
        // removal it would keep reloading a destroyed fragment.
        MujiApplication.lifecycleListeners.remove(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_my_shop_tab, container, false);

        // タブを展開するかどうかの判断フラグ
        boolean hasTab = false;

        // タブ設定判別
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.my_shop_pager_title_strip);
        Context context = getContext();
        Locale locale = w.getAppLocale(context);
        LangSettingEntity settingEntity = null;
        LangSettingEntity defaultSettingEntity = null;
        // Takes the first entity whose country, language and variant all equal the locale, and
        // stops there. Any isDefaultLang entity seen before that point is remembered, and the last
        // one seen wins. Example: with entities [defaultA, match, defaultB] the loop breaks at
        // match, and match is used.
        for (LangSettingEntity entity : w.getLangSettings(context)) {
            if (locale.getCountry().equals(entity.country)
                    && locale.getLanguage().equals(entity.language)
                    && locale.getVariant().equals(entity.variant)) {
                settingEntity = entity;
                break;
            }
            // Check default setting
            if (entity.isDefaultLang) {
                defaultSettingEntity = entity;
            }
        }

        // タブ表示判定
        if (settingEntity != null) {
            w.W();
            hasTab = settingEntity.isTabScrollable;
        } else if (defaultSettingEntity != null) {
            // Use default value
            w.W();
            hasTab = defaultSettingEntity.isTabScrollable;
        } else {
            w.W();
        }

        // With no matching and no default entity, hasTab stays false and the tabs are fixed and
        // fill the width.
        if (hasTab) {
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        } else {
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        viewPager = (ViewPager) view.findViewById(R.id.my_shop_viewpager);
        // The tabs take their titles from the adapter that onViewCreated sets later, because this
        // call follows the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    @Override
    public void onResume() {
        Context ctx = this.getContext();
        c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(ctx), this.getActivity(), getString(R.string.page_name_from_muji_top, getString(R.string.adobe_country_code)));
        super.onResume();
    }

    @Override
    public void onStop() {
        w.W();
        // Written on stop so that the next onViewCreated can reopen this tab.
        AppDataCleaner.INSTANCE.putInt(this.getActivity().getApplicationContext(), "currentMyShopTab", currentTab);
        super.onStop();
    }

    @Override
    public void onViewCreated(
            @NonNull View view,
            @Nullable Bundle savedInstanceState
    ) {
        super.onViewCreated(view, savedInstanceState);
        // Keeps up to three pages on each side alive, so switching among positions 0 to 3 does not
        // recreate those pages.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(pageChangeListener);

        MyShopPagerAdapter adapter = new MyShopPagerAdapter(getChildFragmentManager(), getContext());
        viewPager.setAdapter(adapter);

        // Tabの最終操作位置の取得
        String t = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("currentMyShopTab", "");
        if(t.isEmpty()) {
            t = "0";
        }else if(t.equals("")){
            t = "0";
        }
        int tab = Integer.parseInt(t);

        // Tab位置の設定
        this.currentTab = tab;
        viewPager.setCurrentItem(tab, false);

        // push通知からの遷移時の処理
        if(this.getArguments() != null){
            Bundle arguments = this.getArguments();
            HashMap<String, Object> map = new HashMap<>();
            arguments.setClassLoader(MyShopTabFragmentArgs.class.getClassLoader());
            if (!arguments.containsKey("target")) {
                throw new IllegalArgumentException("Required argument \"target\" is missing and does not have an android:defaultValue");
            }
            map.put("target", arguments.getString("target"));
            if (!arguments.containsKey("transitionType")) {
                throw new IllegalArgumentException("Required argument \"transitionType\" is missing and does not have an android:defaultValue");
            }
            map.put("transitionType", arguments.getInt("transitionType"));
            String target = (String) map.get("target");
            w.debugLog("[MyShopTabFragment]Push target for fromMUJI:" + target);
            if (!TextUtils.isEmpty(target)) {
                ((MainActivity)this.getActivity()).showProgress(false);
                // Clearing target stops a recreated view (a reload) from opening the same news again.
                getArguments().putString("target", null);
                w.debugLog("[MyShopTabFragment]showSchemeNews target:" + target);
                // Needs exactly three dash-separated parts, and the third is the news id:
                // "x-y-123" gives "123". split drops trailing empty strings, so "x-y-" gives two
                // parts and the method returns.
                String[] schemeParts = target.split("-");
                if (schemeParts.length != 3) {
                    w.debugLog("[MyShopTabFragment]showSchemeNews cancel.");
                    return;
                }
                newsDetailManager = new MyShopRequest(getContext());
                String newsId = schemeParts[2];
                MyShopTabFragmentCallback myShopTabFragmentCallback = new MyShopTabFragmentCallback(this);
                if (!TextUtils.isEmpty(newsId)) {
                    // Build api url and params
                    String url = UrlBuilder.buildLocalizedUrl(newsDetailManager.context.getString(R.string.url_corporate_domain), newsDetailManager.context.getString(R.string.api_get_muji_news_detail));
                    // The reply reaches this fragment through MyShopTabFragmentCallback, which
                    // wraps it inside NewsDetailCallback together with the request object.
                    NewsDetailCallback newsDetailCallback = new NewsDetailCallback(newsDetailManager, myShopTabFragmentCallback);
                    RequestParams p = ApiParamsBuilder.create(newsDetailManager.context);
                    p.values.put("newsid", newsId);
                    w.debugLog("[FromMujiNewsDetailManager] params:" + p.toString());
                    newsDetailManager.request(url, newsDetailCallback, p, false);
                }
            }
        }
    }

    @Override
    public void onScreenShown(){
        initToolbar();
        hideBackButton();
        String title = getString(R.string.myshop_title);
        String contentDesc = getString(R.string.accessibility_myshop_title);
        setToolbarTitle(title, contentDesc);
    }

    /**
     * Check if the flag for a specified tab fragment is set.
     * @param tabFragment Tab fragment
     * @return True if the flag is set, otherwise false.
     */
     public boolean isTabFlagSet(String tabFragment) {
        if (tabFlags.containsKey(tabFragment)) {
            Boolean flag = tabFlags.get(tabFragment);
            if (flag != null) {
                return flag;
            }
        }
        return false;
    }

    /**
     * Check the default value of the tab switch flag for specified page
     * @param tabFragment Tab fragment
     */
    public boolean isTabFlagEnabled(String tabFragment) {
        if (tabFlagDefaults.containsKey(tabFragment)) {
            Boolean flag = tabFlagDefaults.get(tabFragment);
            if (flag != null) {
                return flag;
            }
        }
        return true;
    }

    /**
     * Set the checking flag of tab fragment with a specified flag value
     * @param tabFragment Tab fragment
     * @param flagValue The flag to set for this fragment
     */
    public void setTabFlag(String tabFragment, boolean flagValue) {
        tabFlags.put(tabFragment, flagValue);
    }

    /**
     * Changes only keys already present and adds none, so an empty map stays empty. Replacing a
     * value for an existing key is not a structural change, so the iteration is not disturbed.
     */
    public void setAllTabFlags(boolean flagValue) {
        for (Map.Entry<String,Boolean> entry : tabFlags.entrySet()) {
            tabFlags.put(entry.getKey(), flagValue);
        }
    }

    /**
     * The switch of the tab default condition
     * @param tabFragment Tab fragment
     * @param flagValue The default flag to set for this fragment
     */
    public void setTabFlagDefault(String tabFragment, boolean flagValue) {
        tabFlagDefaults.put(tabFragment, flagValue);
    }

    public void setAllTabFlagDefaults(boolean flagValue) {
        for (Map.Entry<String,Boolean> entry : tabFlagDefaults.entrySet()) {
            tabFlagDefaults.put(entry.getKey(), flagValue);
        }
    }

    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Only positions 0 to 3 send a tracking action, each with its own action value.
            // currentTab is updated for any position.
            if (position == 0) {
                TrackingEvent event = new TrackingEvent();
                event.actionValue = getString(R.string.action_value_frommuji_all);
                AnalyticsTracker tracker = new AnalyticsTracker(getContext());
                tracker.trackAction(getString(R.string.action_menu_tap), event);
            } else if (position == 1) {
                TrackingEvent event = new TrackingEvent();
                event.actionValue = getString(R.string.action_value_frommuji_muji);
                AnalyticsTracker tracker = new AnalyticsTracker(getContext());
                tracker.trackAction(getString(R.string.action_menu_tap), event);
            } else if (position == 2) {
                TrackingEvent event = new TrackingEvent();
                event.actionValue = getString(R.string.action_value_frommuji_shop);
                AnalyticsTracker tracker = new AnalyticsTracker(getContext());
                tracker.trackAction(getString(R.string.action_menu_tap), event);
            } else if (position == 3) {
                TrackingEvent event = new TrackingEvent();
                event.actionValue = getString(R.string.action_value_frommuji_events);
                AnalyticsTracker tracker = new AnalyticsTracker(getContext());
                tracker.trackAction(getString(R.string.action_menu_tap), event);
            }
            currentTab = position;
            w.W();
        }

    };

    @Override
    public void onAppStateChanged(boolean isBackground) {
        // Reloads on both background and foreground changes; isBackground is not read.
        reload();
    }

    @Override
    public void onPause() {
        // Resets each existing tab flag to true and clears the activity's flags, which requires
        // the host to be MainActivity.
        super.onPause();
        // Reset all tab flags
        setAllTabFlags(true);
        ((MainActivity)this.getActivity()).setAllFlags(false);
    }
}
