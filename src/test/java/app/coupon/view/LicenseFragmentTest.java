/*
 * Opens LicenseFragment through SettingsTestKit and reads the resulting activity's views. The
 * version text must contain 1.0.0 and the title must match after trimming. The text of every
 * direct TextView child of version_contents, joined together, must mention both the Apache licence
 * and ZXing.
 */
package app.coupon.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import app.settings.SettingsTestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.mujipassport.android.app.R;

/**
 * The version and licences screen: the app's version, the title from the raw resource and the
 * licence paragraphs.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseFragmentTest {

    @Test
    public void showsVersionTitleAndLicenceTexts() {
        Activity activity = SettingsTestKit.open(LicenseFragment.class).getActivity();

        assertTrue(((TextView) activity.findViewById(R.id.app_version)).getText().toString().contains("1.0.0"));
        assertEquals("Open source licences", ((TextView) activity.findViewById(R.id.license_title)).getText().toString().trim());
        ViewGroup contents = activity.findViewById(R.id.version_contents);
        StringBuilder texts = new StringBuilder();
        // Only direct children are read; TextViews nested inside other groups are not collected.
        for (int i = 0; i < contents.getChildCount(); i++) {
            if (contents.getChildAt(i) instanceof TextView) texts.append(((TextView) contents.getChildAt(i)).getText());
        }
        assertTrue(texts.toString().contains("Apache License, Version 2.0"));
        assertTrue(texts.toString().contains("ZXing"));
    }
}
