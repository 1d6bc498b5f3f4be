/*
 * On a tap, takes the owner fragment's item URL and the barcodeNo from default shared preferences,
 * then starts WebViewActivity with the URL and the BarcodeDetailFragment class as extras. A saved
 * number is added as appvi only when the URL has no true appvi already.
 */
package app.maintenance;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import app.ui.SafeClickListener;
import app.barcode.BarcodeDetailFragment;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.view.activity.WebViewActivity;

/**
 * Opens the item URL in a web view. When a barcode number is saved, the URL gets an appvi
 * parameter carrying that number.
 */
public class LearnMoreClickListener extends SafeClickListener {

    public final MaintenanceFragment owner;

    public LearnMoreClickListener(MaintenanceFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        String url      = this.owner.item.url;
        // A missing key gives the "" default, so nothing is appended.
        String barcodeNo = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).getString("barcodeNo", "");

        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        if (!barcodeNo.isEmpty()) {
            // getBooleanQueryParameter reads a missing appvi, "false" or "0" as false. Only in
            // those cases is appvi appended.
            if (!Uri.parse(url).getBooleanQueryParameter("appvi", false)) {
                barcodeNo = PreferenceManager.getDefaultSharedPreferences(MujiApplication.appContext).getString("barcodeNo", "");
                if (barcodeNo == null || barcodeNo.equals("")) {
                    barcodeNo = "";
                }
                // The existing query is kept, so a URL ending in ?a=1 gains &appvi=<number>. A URL
                // with appvi=false keeps that pair and gets a second appvi.
                url = Uri.parse(url).buildUpon().appendQueryParameter("appvi", barcodeNo).build().toString();
            }
        }
        // owner.getContext() must be non-null here, which needs the fragment to be attached when
        // the tap arrives.
        Intent intent = new Intent(this.owner.getContext(), WebViewActivity.class);
        intent.putExtra("WEB_VIEW_URL", url);
        intent.putExtra("fragmentClass", BarcodeDetailFragment.class);
        this.owner.getContext().startActivity(intent);
    }
}
