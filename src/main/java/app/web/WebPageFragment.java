/*
 * Shows a web page whose address comes from the url argument, on top of WebFragment, and returns
 * that address from the overridden getUrl. It adds Back-key handling that walks the WebView's
 * history, hooks the activity's back and close buttons, and shows back and close in the toolbar
 * with no share button.
 */
package app.web;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.base.WebFragment;
import app.web.url.UrlClassifier;

import tw.com.mujipassport.android.app.R;

public class WebPageFragment extends WebFragment {

    public String url;

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arg = getArguments();
        // Read in onCreate, before the view is built. It is null when the argument is absent.
        url = arg.getString("url");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The superclass builds the view. The WebView is then looked up in it and stored in the
        // inherited webView field.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        webView = view.findViewById(R.id.webView);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on key up. Back is consumed only when the WebView has history to go back
                // to; otherwise returning false leaves Back to the activity.
                if (webView != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        getActivity().findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same rule as ProductDetailFragment: the toolbar back button finishes the
                // activity only when there is no previous-page URL.
                String prev = UrlClassifier.getPreviousPageUrl(webView);
                if (!TextUtils.isEmpty(prev)) {
                    return;
                }
                getActivity().finish();
            }
        });

        getActivity().findViewById(R.id.actionbar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button always finishes the activity, whatever the page history.
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onScreenShown() {
        // Only back and close are shown; unlike the product screen, no share button is added.
        initToolbar();
        showBackButton();
        showCloseButton();
    }
}
