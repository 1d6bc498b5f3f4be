/*
 * Shows a version and license screen. The installed app's version name goes into one text view,
 * and a fixed sequence of third-party license notices becomes a column of text views below a
 * title. onCreateView inflates the layout, fills in the version, then calls addLicenseTexts. That
 * method first collects every notice as an Option in licenseItems, then walks the same list to
 * create, align and chain one TextView per entry inside a ConstraintLayout. A failure while
 * building the notices shows an error dialog and pops the back stack; onScreenShown sets up the
 * toolbar and onResume reports the page view.
 */
package app.coupon.view;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;


import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.ui.dialog.ConfirmDialogFragment;
import app.loyalty.model.Option;
import app.base.BaseFragment;
import app.util.AnalyticsTracker;
import app.client.mobile.core.util.RawTextReader;
import common.support.text.builder.LicenseTextBuilder;
import tw.com.mujipassport.android.app.R;

/**
 * バージョンとライセンス表示フラグメント
 */
public class LicenseFragment extends BaseFragment {

    /**
     * Ordered entries for the license column: addLicenseTexts appends to it and its layout loop
     * reads it back in the same order, so list order is screen order. It is replaced with a new
     * list on every onCreateView, so a recreated view starts empty instead of appending a second
     * copy of every notice.
     */
    public List<Option> licenseItems;

    /**
     * Builds the whole screen synchronously and returns the view on both the success and the
     * failure path. The inflater and container arguments are not used, and savedInstanceState is
     * never read.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with the activity's inflater and no parent; the fragment framework attaches the
        // returned view itself.
        View view = getActivity().getLayoutInflater().inflate(R.layout.settings_version, null);

        // Looked up once so the visible text and its accessibility description can both be set
        // from the same versionName below.
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);

        // Must run before addLicenseTexts, which appends to this list but never creates it.
        licenseItems = new ArrayList<>();

        try {
            PackageManager packageManager = getActivity().getPackageManager();
            // Looks up this app's own package. GET_ACTIVITIES also asks for activity info, though
            // only versionName is read from the result. If the lookup throws
            // NameNotFoundException, the version view keeps whatever text the layout gave it.
            PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);

            // The version name is a format argument of the resource string. For example, with a
            // resource of "Version %1$s" and a versionName of "2.5.0", the view would read
            // "Version 2.5.0".
            appVersion.setText(getString(R.string.settings_version, packageInfo.versionName));
            // The spoken description comes from a separate resource with the same argument, so a
            // screen reader can phrase the version differently from the on-screen wording.
            appVersion.setContentDescription(getString(R.string.accessibility_settings_version, packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        try {
            // Called after the version is set, so a failure in the license step still leaves the
            // version filled in on the view that is returned.
            addLicenseTexts(view);
        } catch (IOException e) {
            // The message comes from a generic failure string resource, not from the exception, so
            // the IOException's own text is never shown.
            ConfirmDialogFragment dialogFragment = ConfirmDialogFragment.newInstance(getResources().getString(R.string.api_error_message_failed));
            dialogFragment.showDialog(getFragmentManager());

            // popBackStack pops the top entry of the back stack. That call is made only when a
            // fragment manager is available at this point.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        }

        return view;
    }

    /**
     * Works in two phases: every notice is first appended to licenseItems in display order, then
     * the block at the end renders the list. Any IOException raised in here, including the one
     * thrown for an empty list, propagates to onCreateView's catch. It needs the view from
     * onCreateView's inflate, because it looks up license_title and version_contents in it.
     */
    public final void addLicenseTexts(View view) throws IOException {
        ((TextView) view.findViewById(R.id.license_title)).setText(RawTextReader.read(R.raw.licence_title));

        // Every entry follows the same pattern. label holds the text, and value holds a Gravity
        // constant that the layout loop passes to setGravity. selected marks headings, which get
        // marked as accessibility headings in that loop.
        Option license = new Option();
        // A fresh builder per entry, so this entry starts empty instead of carrying text from an
        // earlier one. The same builder is passed in both builder positions, as in every
        // buildLabel call here.
        StringBuilder licenseLabel = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "Apache", licenseLabel, licenseLabel);
        license.value = Gravity.START;
        license.selected = true;
        // The following block fills whatever Option addOption returns, so this reassignment
        // decides which object the next entry's fields are written to. Every entry except the last
        // goes through this step.
        license = LicenseTextBuilder.addOption(licenseItems, license);

        StringBuilder copyrightLabel = new StringBuilder();
        // START-aligned like the body text. Within this group, only the first entry sets selected.
        license.label = LicenseTextBuilder.buildLabel(this, "Copyright 2014 Example Goods Co., Ltd.", copyrightLabel, copyrightLabel);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        StringBuilder description = new StringBuilder();
        // buildNote takes two pieces of text around the builder, here the two sentences of the
        // notice paragraph, and its return value becomes the label.
        license.label = LicenseTextBuilder.buildNote(this, "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in compliance with the License.", description, "You may obtain a copy of the License at", description);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        StringBuilder url = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "http://www.apache.org/licenses/LICENSE-2.0", url, url);
        // CENTER is passed to setGravity in the layout loop, so this address line is centred
        // across its full-width text view while its neighbours stay at START.
        license.value = Gravity.CENTER;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        // Re-created rather than reused, because the previous description builder already went
        // into the note above.
        description = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "Unless required by applicable law or agreed to in writing, software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.", description, "See the License for the specific language governing permissions and limitations under the License.", description);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        StringBuilder copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "ZXing", copyright, "Copyright (C) 2008 ZXing authors", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "zxing-android-embedded", copyright, "Copyright (C) 2012-201 ZXing authors, Journey Mobile", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        StringBuilder copyrights = new StringBuilder();
        copyrights.append(toLine("Barcode4J"));
        copyrights.append(toLine("Copyright 2002-2010 Alex Sample"));
        copyrights.append(toLine("Copyright 2005-2006 Chris Example"));
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "OkHttp", copyright, "Copyright 2016 Square, Inc.", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "Gson", copyright, "Copyright 2008 Google Inc.", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Start of the full license text. This heading is centred and sets selected, so the loop
        // marks it as an accessibility heading.
        license.label = LicenseTextBuilder.buildLabel(this, "Apache License", copyright, copyright);
        license.value = Gravity.CENTER;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // The edition line and the address line share one centred entry.
        license.label = LicenseTextBuilder.buildNote(this, "Version 2.0, January 2004", copyright, "http://www.apache.org/licenses/", copyright);
        license.value = Gravity.CENTER;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // The leading spaces are part of the string and are kept as text, giving a plain-text
        // indentation: section titles use three spaces and body lines use six.
        license.label = LicenseTextBuilder.buildLabel(this, "   TERMS AND CONDITIONS FOR USE, REPRODUCTION, AND DISTRIBUTION", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Numbered section titles set selected; the definition paragraphs after them do not set
        // it.
        license.label = LicenseTextBuilder.buildLabel(this, "   1. Definitions.", copyright, copyright);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        description = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "      \"License\" shall mean the terms and conditions for use, reproduction,", description, "      and distribution as defined by Sections 1 through 9 of this document.", description);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        description = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "      \"Licensor\" shall mean the copyright owner or entity authorized by", description, "      the copyright owner that is granting the License.", description);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Longer paragraphs are built in steps. Each appendLines call receives three lines and the
        // shared builder, and a closing buildLabel or buildNote call with the last line returns
        // the label. For this definition that is 3 + 3 lines through appendLines plus one through
        // buildLabel, so seven lines are passed in all.
        LicenseTextBuilder.appendLines(this, "      \"Legal Entity\" shall mean the union of the acting entity and all", copyright, "      other entities that control, are controlled by, or are under common", "      control with that entity. For the purposes of this definition,");
        LicenseTextBuilder.appendLines(this, "      \"control\" means (i) the power, direct or indirect, to cause the", copyright, "      direction or management of such entity, whether by contract or", "      otherwise, or (ii) ownership of fifty percent (50%) or more of the");
        license.label = LicenseTextBuilder.buildLabel(this, "      outstanding shares, or (iii) beneficial ownership of such entity.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        description = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "      \"You\" (or \"Your\") shall mean an individual or Legal Entity", description, "      exercising permissions granted by this License.", description);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = new StringBuilder();
        // Same direct toLine style as the library block above, with the indentation inside each
        // string.
        copyrights.append(toLine("      \"Source\" form shall mean the preferred form for making modifications,"));
        copyrights.append(toLine("      including but not limited to software source code, documentation"));
        copyrights.append(toLine("      source, and configuration files."));
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      \"Object\" form shall mean any form resulting from mechanical", copyright, "      transformation or translation of a Source form, including but", "      not limited to compiled object code, generated documentation,");
        license.label = LicenseTextBuilder.buildLabel(this, "      and conversions to other media types.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      \"Work\" shall mean the work of authorship, whether in Source or", copyright, "      Object form, made available under the License, as indicated by a", "      copyright notice that is included in or attached to the work");
        license.label = LicenseTextBuilder.buildLabel(this, "      (an example is provided in the Appendix below).", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Two appendLines calls with three lines each, plus the closing buildLabel line, pass
        // seven lines for this definition.
        LicenseTextBuilder.appendLines(this, "      \"Derivative Works\" shall mean any work, whether in Source or Object", copyright, "      form, that is based on (or derived from) the Work and for which the", "      editorial revisions, annotations, elaborations, or other modifications");
        LicenseTextBuilder.appendLines(this, "      represent, as a whole, an original work of authorship. For the purposes", copyright, "      of this License, Derivative Works shall not include works that remain", "      separable from, or merely link (or bind by name) to the interfaces of,");
        license.label = LicenseTextBuilder.buildLabel(this, "      the Work and Derivative Works thereof.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Four appendLines calls carry twelve lines and buildLabel the thirteenth, making this the
        // longest entry among the definitions.
        LicenseTextBuilder.appendLines(this, "      \"Contribution\" shall mean any work of authorship, including", copyright, "      the original version of the Work and any modifications or additions", "      to that Work or Derivative Works thereof, that is intentionally");
        LicenseTextBuilder.appendLines(this, "      submitted to Licensor for inclusion in the Work by the copyright owner", copyright, "      or by an individual or Legal Entity authorized to submit on behalf of", "      the copyright owner. For the purposes of this definition, \"submitted\"");
        LicenseTextBuilder.appendLines(this, "      means any form of electronic, verbal, or written communication sent", copyright, "      to the Licensor or its representatives, including but not limited to", "      communication on electronic mailing lists, source code control systems,");
        LicenseTextBuilder.appendLines(this, "      and issue tracking systems that are managed by, or on behalf of, the", copyright, "      Licensor for the purpose of discussing and improving the Work, but", "      excluding communication that is conspicuously marked or otherwise");
        license.label = LicenseTextBuilder.buildLabel(this, "      designated in writing by the copyright owner as \"Not a Contribution.\"", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = new StringBuilder();
        copyrights.append(toLine("      \"Contributor\" shall mean Licensor and any individual or Legal Entity"));
        copyrights.append(toLine("      on behalf of whom a Contribution has been received by Licensor and"));
        copyrights.append(toLine("      subsequently incorporated within the Work."));
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        // Section titles from here on start from LicenseTextBuilder.newBuilder with the title text
        // instead of an empty builder, and each one sets selected.
        copyrights = LicenseTextBuilder.newBuilder("   2. Grant of Copyright License.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // One builder can mix both styles. After appendLines, further lines are appended through
        // toLine, and the label is copied straight from the builder without a closing buildLabel
        // call.
        LicenseTextBuilder.appendLines(this, "      Subject to the terms and conditions of", copyright, "      this License, each Contributor hereby grants to You a perpetual,", "      worldwide, non-exclusive, no-charge, royalty-free, irrevocable");
        copyright.append(toLine("      copyright license to reproduce, prepare Derivative Works of,"));
        copyright.append(toLine("      publicly display, publicly perform, sublicense, and distribute the"));
        copyright.append(toLine("      Work and such Derivative Works in Source or Object form."));
        license.label = new String(copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   3. Grant of Patent License.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Four appendLines calls carry twelve lines and three toLine appends add three more, so
        // fifteen lines end up in one label copied with new String.
        LicenseTextBuilder.appendLines(this, "      Subject to the terms and conditions of", copyright, "      this License, each Contributor hereby grants to You a perpetual,", "      worldwide, non-exclusive, no-charge, royalty-free, irrevocable");
        LicenseTextBuilder.appendLines(this, "      (except as stated in this section) patent license to make, have made,", copyright, "      use, offer to sell, sell, import, and otherwise transfer the Work,", "      where such license applies only to those patent claims licensable");
        LicenseTextBuilder.appendLines(this, "      by such Contributor that are necessarily infringed by their", copyright, "      Contribution(s) alone or by combination of their Contribution(s)", "      with the Work to which such Contribution(s) was submitted. If You");
        LicenseTextBuilder.appendLines(this, "      institute patent litigation against any entity (including a", copyright, "      cross-claim or counterclaim in a lawsuit) alleging that the Work", "      or a Contribution incorporated within the Work constitutes direct");
        copyright.append(toLine("      or contributory patent infringement, then any patent licenses"));
        copyright.append(toLine("      granted to You under this License for that Work shall terminate"));
        copyright.append(toLine("      as of the date such litigation is filed."));
        license.label = new String(copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   4. Redistribution.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      You may reproduce and distribute copies of the", copyright, "      Work or Derivative Works thereof in any medium, with or without", "      modifications, and in Source or Object form, provided that You");
        license.label = LicenseTextBuilder.buildLabel(this, "      meet the following conditions:", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Conditions (a) and (b) are two-line notes. Their continuation lines are indented ten
        // spaces so they line up under the text after the letter.
        license.label = LicenseTextBuilder.buildNote(this, "      (a) You must give any other recipients of the Work or", copyright, "          Derivative Works a copy of this License; and", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildNote(this, "      (b) You must cause any modified files to carry prominent notices", copyright, "          stating that You changed the files; and", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      (c) You must retain, in the Source form of any Derivative Works", copyright, "          that You distribute, all copyright, patent, trademark, and", "          attribution notices from the Source form of the Work,");
        // buildNote can also close a paragraph started with appendLines: here three lines come
        // from appendLines and two from buildNote.
        license.label = LicenseTextBuilder.buildNote(this, "          excluding those notices that do not pertain to any part of", copyright, "          the Derivative Works; and", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Condition (d) is the largest single entry. Five appendLines calls with three lines each,
        // plus the closing buildLabel line, put sixteen lines into one TextView.
        LicenseTextBuilder.appendLines(this, "      (d) If the Work includes a \"NOTICE\" text file as part of its", copyright, "          distribution, then any Derivative Works that You distribute must", "          include a readable copy of the attribution notices contained");
        LicenseTextBuilder.appendLines(this, "          within such NOTICE file, excluding those notices that do not", copyright, "          pertain to any part of the Derivative Works, in at least one", "          of the following places: within a NOTICE text file distributed");
        LicenseTextBuilder.appendLines(this, "          as part of the Derivative Works; within the Source form or", copyright, "          documentation, if provided along with the Derivative Works; or,", "          within a display generated by the Derivative Works, if and");
        LicenseTextBuilder.appendLines(this, "          wherever such third-party notices normally appear. The contents", copyright, "          of the NOTICE file are for informational purposes only and", "          do not modify the License. You may add Your own attribution");
        LicenseTextBuilder.appendLines(this, "          notices within Derivative Works that You distribute, alongside", copyright, "          or as an addendum to the NOTICE text from the Work, provided", "          that such additional attribution notices cannot be construed");
        license.label = LicenseTextBuilder.buildLabel(this, "          as modifying the License.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      You may add Your own copyright statement to Your modifications and", copyright, "      may provide additional or different license terms and conditions", "      for use, reproduction, or distribution of Your modifications, or");
        copyright.append(toLine("      for any such Derivative Works as a whole, provided Your use,"));
        copyright.append(toLine("      reproduction, and distribution of the Work otherwise complies with"));
        copyright.append(toLine("      the conditions stated in this License."));
        license.label = new String(copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   5. Submission of Contributions.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      Unless You explicitly state otherwise,", copyright, "      any Contribution intentionally submitted for inclusion in the Work", "      by You to the Licensor shall be under the terms and conditions of");
        LicenseTextBuilder.appendLines(this, "      this License, without any additional terms or conditions.", copyright, "      Notwithstanding the above, nothing herein shall supersede or modify", "      the terms of any separate license agreement you may have executed");
        license.label = LicenseTextBuilder.buildLabel(this, "      with Licensor regarding such Contributions.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   6. Trademarks.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "This License does not grant permission to use the trade", copyright, "      names, trademarks, service marks, or product names of the Licensor,", "      except as required for reasonable and customary use in describing the");
        license.label = LicenseTextBuilder.buildLabel(this, "      origin of the Work and reproducing the content of the NOTICE file.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   7. Disclaimer of Warranty.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      Unless required by applicable law or", copyright, "      agreed to in writing, Licensor provides the Work (and each", "      Contributor provides its Contributions) on an \"AS IS\" BASIS,");
        LicenseTextBuilder.appendLines(this, "      WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or", copyright, "      implied, including, without limitation, any warranties or conditions", "      of TITLE, NON-INFRINGEMENT, MERCHANTABILITY, or FITNESS FOR A");
        copyright.append(toLine("      PARTICULAR PURPOSE. You are solely responsible for determining the"));
        copyright.append(toLine("      appropriateness of using or redistributing the Work and assume any"));
        copyright.append(toLine("      risks associated with Your exercise of permissions under this License."));
        license.label = new String(copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   8. Limitation of Liability.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "      In no event and under no legal theory,", copyright, "      whether in tort (including negligence), contract, or otherwise,", "      unless required by applicable law (such as deliberate and grossly");
        LicenseTextBuilder.appendLines(this, "      negligent acts) or agreed to in writing, shall any Contributor be", copyright, "      liable to You for damages, including any direct, indirect, special,", "      incidental, or consequential damages of any character arising as a");
        LicenseTextBuilder.appendLines(this, "      result of this License or out of the use or inability to use the", copyright, "      Work (including but not limited to damages for loss of goodwill,", "      work stoppage, computer failure or malfunction, or any and all");
        // Three appendLines calls plus the two lines given to buildNote give this entry eleven
        // lines.
        license.label = LicenseTextBuilder.buildNote(this, "      other commercial damages or losses), even if such Contributor", copyright, "      has been advised of the possibility of such damages.", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyrights = LicenseTextBuilder.newBuilder("   9. Accepting Warranty or Additional Liability.");
        license.label = new String(copyrights);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);


        copyright = new StringBuilder();
        // Three appendLines calls and the closing buildLabel line give this entry ten lines.
        LicenseTextBuilder.appendLines(this, "      While redistributing", copyright, "      the Work or Derivative Works thereof, You may choose to offer,", "      and charge a fee for, acceptance of support, warranty, indemnity,");
        LicenseTextBuilder.appendLines(this, "      or other liability obligations and/or rights consistent with this", copyright, "      License. However, in accepting such obligations, You may act only", "      on Your own behalf and on Your sole responsibility, not on behalf");
        LicenseTextBuilder.appendLines(this, "      of any other Contributor, and only if You agree to indemnify,", copyright, "      defend, and hold each Contributor harmless for any liability", "      incurred by, or claims asserted against, such Contributor by reason");
        license.label = LicenseTextBuilder.buildLabel(this, "      of your accepting any such warranty or additional liability.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        // Closes the long license text. This entry is START-aligned and does not set selected.
        license.label = LicenseTextBuilder.buildLabel(this, "   END OF TERMS AND CONDITIONS", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "Cryptore", copyright, copyright);
        license.value = Gravity.START;
        license.selected = true;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "MIT License", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "Copyright (c) 2017 Sample Author", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "Permission is hereby granted, free of charge, to any person obtaining a copy of this software and", copyright, "associated documentation files (the \"Software\"), to deal in the Software without restriction,", "including without limitation the rights to use, copy, modify, merge, publish, distribute, sublicense,");
        // Three lines go through appendLines and two through buildNote, five in all. These lines
        // carry no indentation, so how they wrap is left to the TextView width.
        license.label = LicenseTextBuilder.buildNote(this, "and/or sell copies of the Software, and to permit persons to whom the Software is furnished to do so,", copyright, "subject to the following conditions:", copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        license.label = LicenseTextBuilder.buildLabel(this, "The above copyright notice and this permission notice shall be included in all copies or substantial portions of the Software.", copyright, copyright);
        license.value = Gravity.START;
        license = LicenseTextBuilder.addOption(licenseItems, license);

        copyright = new StringBuilder();
        LicenseTextBuilder.appendLines(this, "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR IMPLIED,", copyright, "INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE", "AND NONINFRINGEMENT. IN NO EVENT SHALL THE AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM,");
        license.label = LicenseTextBuilder.buildNote(this, "DAMAGES OR OTHER LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING FROM,", copyright, "OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS IN THE SOFTWARE.", copyright);
        license.value = Gravity.START;
        // The final entry is added with licenseItems.add directly instead of addOption, since no
        // entry follows that would need a returned Option to fill.
        licenseItems.add(license);

        // Guard before rendering: a null or empty list raises IOException, which onCreateView
        // turns into the error dialog and back-stack pop.
        if (licenseItems == null || licenseItems.size() == 0) {
            throw new IOException("ライセンステキストがありません");
        }

        {
            // The texts are added to this ConstraintLayout, which must also contain license_title,
            // since the first text is constrained to it as a sibling.
            ConstraintLayout frame = view.findViewById(R.id.version_contents);
            TextView prevText = view.findViewById(R.id.license_title);
            // topAnchor always holds the id of the view the next text goes under. Trace: the first
            // text uses license_title's id; once it gets a generated id A, the second text uses A,
            // and the third uses the second's id, giving one column in list order.
            int topAnchor = prevText.getId();

            // each text is anchored below the previously added view
            for (Option option : licenseItems) {
                // Each entry gets its own inflated instance of license_text. It is inflated
                // without a parent, and its layout params are replaced below.
                TextView licenseText = (TextView) getLayoutInflater().inflate(R.layout.license_text, null);
                licenseText.setText(option.label);
                // value holds a Gravity constant such as START or CENTER. Because the view spans
                // the full width, this decides its horizontal alignment within the column.
                licenseText.setGravity(option.value);
                // Only entries flagged selected are marked as accessibility headings; all others
                // stay as inflated.
                if (option.selected) {
                    ViewCompat.setAccessibilityHeading(licenseText, true);
                }
                // MATCH_PARENT width, with left and right tied to the parent, stretches each text
                // across the frame. WRAP_CONTENT height lets multi-line entries grow and pushes
                // later entries down through the chained constraints.
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(
                        ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                params.topToBottom = topAnchor;
                params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
                licenseText.setLayoutParams(params);
                // The id must be assigned before it is read into topAnchor at the end of the
                // iteration. generateViewId returns an id that does not collide with build-time
                // resource ids, so the next text's topToBottom can point at this view.
                licenseText.setId(View.generateViewId());
                // No params are passed here, so addView uses the ones set on the view above.
                frame.addView(licenseText);
                topAnchor = licenseText.getId();
            }
        }
    }

    /**
     * The toolbar is initialized before its title is set and shown last. The title has a separate
     * accessibility string for screen readers.
     */
    @Override
    public void onScreenShown() {
        initToolbar();
        setToolbarTitle(getString(R.string.version_information_title), getString(R.string.accessibility_version_information_title));
        showToolbar();
    }

    @Override
    public void onResume() {
        // アナリティクストラッキング
        Context context = getContext();
        // Reports the page view with an AnalyticsTracker built from the current context. The page
        // name is the version page format string filled with the country code string.
        c.c.a.a.PageTracker.trackPage(new AnalyticsTracker(context), getActivity(),
                getString(R.string.page_name_version, getString(R.string.adobe_country_code)));

        // Runs after the tracking call, so the page is reported before the base class's resume
        // logic.
        super.onResume();
    }

    /**
     * Used for entries built by hand. It passes the text and "\n" to lineBuilder and returns the
     * builder's contents as a String, so several results can be appended one after another.
     */
    public final String toLine(String text) {
        StringBuilder line = LicenseTextBuilder.lineBuilder(text, "\n");
        return new String(line);
    }

}
