/*
 * Shows the support menu: its buttons push the license screen or open web pages for the tutorial,
 * help, terms of use and privacy policy. The first view creation after onCreate blocks touches on
 * the activity window, shows a spinner and starts a GeneralListLoader; loadCallback turns the
 * loaded terms and privacy check items into scripts with buildAgreementText, and each of its
 * outcomes removes the touch block and the spinner. The terms and privacy buttons pass whatever
 * script is stored at the moment they are clicked. onDestroy cancels the loader if one was
 * started.
 */
package app.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;

import app.api.ApiRequest;
import app.api.GeneralListLoader;
import app.util.AnalyticsTracker;
import app.url.UrlBuilder;
import app.base.BaseFragment;
import app.coupon.view.LicenseFragment;

import b.y.w;

import java.util.List;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.model.CheckItem;
import net.velnebex.passport.android.model.GeneralItem;
import net.velnebex.passport.android.model.GeneralList;
import net.velnebex.passport.android.view.activity.WebViewActivity;

import org.json.JSONObject;

import c.c.a.a.PageTracker;

import tw.com.mujipassport.android.app.R;

public class SupportFragment extends BaseFragment {

    public ProgressBar loadingProgress;

    /**
     * Set in onCreate and cleared once the load starts, so a view recreated for the same instance
     * reuses the stored scripts instead of loading again.
     */
    public boolean pendingInit;

    public GeneralListLoader listLoader;

    public Button termsButton;
    public Button privacyButton;

    /**
     * Null until loadCallback fills them; they stay null after an error or failure, or when no
     * check item of that type is returned.
     */
    public String privacyAnchorScript;
    public String termsAnchorScript;

    public ApiRequest.ApiCallback loadCallback = new ApiRequest.ApiCallback() {
        @Override
        public void onError(int errorCode) {
            w.W();
            // The error and failure paths only undo the loading state; the scripts keep their
            // previous values.
            SupportFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            SupportFragment.this.loadingProgress.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(JSONObject response) {
            w.W();
            // The list is read from the loader rather than from the response argument.
            GeneralList generalList = SupportFragment.this.listLoader.getGeneralList();
            if (generalList != null) {
                GeneralItem agreement = generalList.getGeneralItem();
                if (agreement != null) {
                    List items = agreement.getCheckItems();
                    if (items != null && items.size() > 0) {
                        // Items of other types are ignored; if a type appears more than once, the
                        // later item's script overwrites the earlier one.
                        for (int idx = 0; idx < items.size(); ++idx) {
                            if (((CheckItem) items.get(idx)).type.equals("termsofuse")) {
                                SupportFragment.this.termsAnchorScript = SupportFragment.buildAgreementText(SupportFragment.this, (CheckItem) items.get(idx));
                            } else if (((CheckItem) items.get(idx)).type.equals("privacypolicy")) {
                                SupportFragment.this.privacyAnchorScript = SupportFragment.buildAgreementText(SupportFragment.this, (CheckItem) items.get(idx));
                            }
                        }
                    }
                }
            }

            // The touch block and spinner are removed whether or not any script was found.
            SupportFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            SupportFragment.this.loadingProgress.setVisibility(View.GONE);
        }

        @Override
        public void onFailure(ApiRequest<?> request) {
            w.W();
            SupportFragment.this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            SupportFragment.this.loadingProgress.setVisibility(View.GONE);
        }
    };

    /**
     * Returns an empty string when w.isEmpty holds for the anchor. With a frame id, the anchor gets a
     * leading '#' if it lacks one: "terms" becomes "#terms", and "#terms" stays as it is. The
     * fragment must be attached for getContext.
     */
    public static String buildAgreementText(SupportFragment fragment, CheckItem checkItem) {
        StringBuilder builder = new StringBuilder();
        if (!w.isEmpty(checkItem.anchor)) {
            if (!w.isEmpty(checkItem.frameId)) {
                if (checkItem.anchor.startsWith("#")) {
                    // The frame id and the anchor are the two format arguments of the iframe
                    // string resource.
                    builder.append(fragment.getContext().getString(R.string.agreement_webview_iframe_javascript, checkItem.frameId, checkItem.anchor));
                } else {
                    builder.append(fragment.getContext().getString(R.string.agreement_webview_iframe_javascript, checkItem.frameId, new StringBuilder("#").append(checkItem.anchor).toString()));
                }
            } else {
                // Without a frame id the anchor is passed unchanged, with no '#' added: "terms"
                // stays "terms".
                builder.append(fragment.getContext().getString(R.string.agreement_webview_javascript, checkItem.anchor));
            }
        }

        return builder.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.sidemenu_support_fragment, container, false);
        this.loadingProgress = (ProgressBar) view.findViewById(R.id.support_loading);
        this.termsButton = (Button) view.findViewById(R.id.support_terms_of_service);
        ((Button) view.findViewById(R.id.support_version_information)).setOnClickListener(new View.OnClickListener() {
            // Opens the license screen inside the same fragment stack.
            public void onClick(View clicked) {
                SupportFragment.this.pushFragment(new LicenseFragment());
            }
        });
        ((Button) view.findViewById(R.id.support_how_to_use)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                // The tutorial uses the non-dev corporate domain with false as the last UrlBuilder
                // argument, unlike the true passed by MyPageFragment; the URL is built at click
                // time.
                String url = UrlBuilder.buildTrackedUrl(SupportFragment.this.getContext().getString(R.string.url_corporate_domain_non_dev), SupportFragment.this.getContext().getString(R.string.web_url_support_tutorial), false);
                w.W();
                SupportFragment.this.getContext().startActivity(WebViewActivity.createWebViewIntent(SupportFragment.this.getContext(), url, null, null));
            }
        });
        ((Button) view.findViewById(R.id.support_question_help)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                // Help reads its strings from MujiApplication.instance and uses the consumer
                // service domain.
                String url = UrlBuilder.buildTrackedUrl(MujiApplication.instance.getString(R.string.url_consumer_service_domain), MujiApplication.instance.getString(R.string.web_url_support_help), false);
                w.W();
                SupportFragment.this.getContext().startActivity(WebViewActivity.createWebViewIntent(SupportFragment.this.getContext(), url, null, null));
            }
        });
        this.privacyButton = (Button) view.findViewById(R.id.support_personal_information);
        if (this.pendingInit) {
            // Block touches while the agreement list loads
            this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            this.loadingProgress.setVisibility(View.VISIBLE);
            // The loader is kept in listLoader so onSuccess can read its list and onDestroy can
            // cancel it.
            this.listLoader = new GeneralListLoader(this.getContext());
            this.listLoader.callback = this.loadCallback;
            this.listLoader.execute();
            this.pendingInit = false;
        }

        this.termsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                String url = UrlBuilder.buildTrackedUrl(SupportFragment.this.getString(R.string.url_corporate_domain_non_dev), SupportFragment.this.getString(R.string.web_url_terms_and_conditions), false);
                w.W();
                // The script is read when clicked, so after a failed load, or one with no terms
                // item, null is passed.
                SupportFragment.this.getContext().startActivity(WebViewActivity.createOtherListIntent(SupportFragment.this.getContext(), url, SupportFragment.this.termsAnchorScript));
            }
        });
        this.privacyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clicked) {
                String url = UrlBuilder.buildTrackedUrl(SupportFragment.this.getString(R.string.url_corporate_domain_non_dev), SupportFragment.this.getString(R.string.web_url_privacy_policy), false);
                w.W();
                // Same as the terms button, with privacyAnchorScript and the privacy policy page.
                SupportFragment.this.getContext().startActivity(WebViewActivity.createOtherListIntent(SupportFragment.this.getContext(), url, SupportFragment.this.privacyAnchorScript));
            }
        });
        return view;
    }

    public void onResume() {
        Context context = this.getContext();
        // Tracked on every resume, including returns from the web pages.
        PageTracker.trackPage(
                new AnalyticsTracker(context),
                this.getActivity(),
                this.getString(
                        R.string.page_name_support,
                        this.getString(R.string.adobe_country_code)
                )
        );
        super.onResume();
    }

    @Override
    public void onScreenShown() {
        this.initToolbar();
        this.setToolbarTitle(this.getString(R.string.support_title), this.getString(R.string.accessibility_support_title));
        this.showToolbar();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Marks a fresh instance so its next onCreateView starts the agreement load.
        this.pendingInit = true;
    }

    public void onDestroy() {
        super.onDestroy();
        // Cancels the load started in onCreateView; a screen restored in the back stack and closed
        // before its view was made has none.
        if (this.listLoader != null) {
            this.listLoader.cancel();
        }
    }
}
