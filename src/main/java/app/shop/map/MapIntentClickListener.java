/*
 * Opens a URI with a view intent and prefers the Google Maps app. If Maps is not available, it
 * falls back to any app that can view the URI, and it shows a processing-failed dialog when no app
 * can.
 */
package app.shop.map;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ui.dialog.ConfirmDialogFragment;

import tw.com.mujipassport.android.app.R;

/**
 * Google map intent view click listener
 */
public class MapIntentClickListener implements View.OnClickListener {
    public final ShopSearchMapFragment fragment;
    public final Uri uri;

    public MapIntentClickListener(ShopSearchMapFragment fragment, Uri uri) {
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.google.android.apps.maps");
        // resolveActivity returns null when no installed activity matches, and that triggers the
        // retry without the package restriction.
        if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) == null) {
                ConfirmDialogFragment fragment2 = ConfirmDialogFragment.newInstance(
                        fragment.getString(R.string.processing_failed));
                fragment2.showDialog(fragment.getFragmentManager());
                // Returning here skips startActivity, which would otherwise throw for an intent
                // that no activity can handle.
                return;
            }
        }
        fragment.startActivity(intent);
    }
}
