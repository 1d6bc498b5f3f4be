/*
 * Builds the maintenance notice from the GeneralItem in the fragment arguments, showing its
 * message and an underlined learn-more link. When a barcode number is stored in the default shared
 * preferences, it also shows that number in four-digit groups and a barcode image, and tapping the
 * barcode area calls setMaxBrightness. onResume records a page view, and onScreenShown sets up the
 * toolbar title.
 */
package app.maintenance;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import b.y.w;

import app.util.AnalyticsTracker;
import app.util.AppUtils;

import app.base.BaseFragment;

import net.velnebex.passport.android.model.GeneralItem;

import tw.com.mujipassport.android.app.R;

/**
 * Maintenance notice screen with the member barcode.
 */
public class MaintenanceFragment extends BaseFragment {

    public View           rootView;
    public GeneralItem    item;
    /**
     * Made visible only when no barcode image is available; nothing here hides it again, so
     * otherwise it keeps the visibility the layout gives it.
     */
    public View           barcodeLoadingView = null;
    /**
     * Holds the image built from the stored number; it may be null, in which case the ImageView is
     * still given it and shows no image.
     */
    public Bitmap         barcodeBitmap;

    /**
     * Attached only to the barcode area, and only when a barcode number is stored.
     */
    public View.OnClickListener barcodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setMaxBrightness();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must carry this item, because message and linkTitle are read from it below
        // without a null check.
        this.item = this.getArguments().getParcelable("KEY_MAINTENANCE_ITEM");

        this.rootView = inflater.inflate(R.layout.fragment_maintenance, container, false);
        this.barcodeLoadingView = rootView.findViewById(R.id.maintenance_barcode_loading);


        // Loaded from the app's assets; only the barcode number text uses it.
        Typeface  font               = Typeface.createFromAsset(this.getActivity().getAssets(), "MUJI FONT Light.otf");
        // The empty default stands for no stored number; the whole barcode block is then skipped,
        // and only the message and link are filled in.
        String    barcodeNo          = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("barcodeNo", "");

        // A stored null becomes empty here, so the isEmpty check below cannot throw.
        if (barcodeNo == null || barcodeNo.equals("")) {
            barcodeNo = "";
        }

        if (!barcodeNo.isEmpty()) {
            ConstraintLayout barcodeLayout = rootView.findViewById(R.id.maintenance_barcode_area);
            barcodeLayout.setOnClickListener(barcodeClickListener);

            // group the barcode number in blocks of four digits
            StringBuilder builder = new StringBuilder();
            // Example: "123456789" becomes "1234 5678 9", and "12345678" becomes "1234 5678",
            // because no space is added after the last character.
            for (int i = 0; i < barcodeNo.length(); i++) {
                builder.append(barcodeNo.charAt(i));
                if ((i + 1) % 4 == 0 && (i + 1) != barcodeNo.length()) {
                    builder.append(" ");
                }
            }

            TextView barcodeNoElement = rootView.findViewById(R.id.maintenance_barcode_number);
            barcodeNoElement.setTypeface(font);
            // The spoken description uses the grouped number converted by getSpokenText, framed
            // by the area label and the brightness notice.
            barcodeNoElement.setContentDescription(
                    getString(R.string.accessibility_barcode_no_area)
                            + AppUtils.getSpokenText(getContext(), builder.toString())
                            + getContext().getString(R.string.accessibility_screen_max_brightness));
            barcodeNoElement.setText(builder.toString());

            ImageView barcodeImage = rootView.findViewById(R.id.maintenance_barcode_image);

            // The ungrouped number is passed, not the spaced text, together with pixel sizes from
            // the barcode_image_width and barcode_image_height dimensions.
            this.barcodeBitmap = w.createBarcodeBitmap(
                    barcodeNo,
                    this.getResources().getDimensionPixelSize(R.dimen.barcode_image_width),
                    this.getResources().getDimensionPixelSize(R.dimen.barcode_image_height));
            // show the loading view while no barcode image is available
            if (this.barcodeBitmap == null) {
                this.barcodeLoadingView.setVisibility(View.VISIBLE);
            }
            barcodeImage.setImageBitmap(this.barcodeBitmap);
        }

        TextView message = rootView.findViewById(R.id.maintenance_message_text);
        // The message and link text double as their content descriptions, so a screen reader
        // speaks exactly what is shown.
        message.setText(item.message);
        message.setContentDescription(item.message);

        TextView link = rootView.findViewById(R.id.maintenance_link_learn_more);
        // The underline flag is ORed into the existing paint flags, so the flags already set are
        // kept.
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        link.setText(item.linkTitle);
        link.setContentDescription(item.linkTitle);
        link.setOnClickListener(new LearnMoreClickListener(this));

        return rootView;
    }

    @Override
    public void onResume() {

        // The page name string takes the country code string as its format argument, and the page
        // view is tracked before the superclass onResume runs.
        c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(this.getContext()), this.getActivity(), this.getString(R.string.page_name_maintenance, this.getString(R.string.adobe_country_code)));
        super.onResume();
    }

    @Override
    public void onScreenShown() {
        // initToolbar runs first, then the title is set with separate visible and accessibility
        // strings.
        initToolbar();
        setToolbarTitle(getString(R.string.maintenance_title),getString(R.string.accessibility_maintenance_title));
    }
}
