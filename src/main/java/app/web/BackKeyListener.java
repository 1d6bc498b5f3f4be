/*
 * Restores screen brightness when Back goes down on the product WebView. It returns false, so the
 * key event is not consumed and normal Back handling still runs.
 */
package app.web;

import android.view.KeyEvent;
import android.view.View;

/**
 * WebViewのバックキーのリスナー
 */
public class BackKeyListener implements View.OnKeyListener {
    public final ProductDetailFragment fragment;

    public BackKeyListener(ProductDetailFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            fragment.resetBrightness();
        }
        return false;
    }
}
