/*
 * Builds a panel from a layout and applies the custom font asset to its mile texts, using the
 * language settings to decide whether the label also gets the font. setViewSize stores a size,
 * sizes the inner area to it and shifts three texts down by fixed fractions of it. setAccount and
 * setCurrentMile fill in the next-stage and current mile texts, following the global mileHidden
 * flag.
 */
package net.velnebex.passport.android.view;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.loyalty.model.Account;
import app.util.AppUtils;

import b.y.w;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.velnebex.passport.android.common.MujiApplication;
import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;

import tw.com.mujipassport.android.app.R;

public class InnerPieChartContentView extends FrameLayout {

    /**
     * Last size passed to setViewSize. translateByRatio multiplies by it, so it is 0 and moves
     * nothing until setViewSize runs.
     */
    public int viewSize;

    public InnerPieChartContentView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        // In the layout editor nothing is inflated and no font asset is loaded.
        if (!isInEditMode()) {

            LayoutInflater.from(context).inflate(R.layout.view_inner_pie_chart_content, this, true);

            Typeface mujiFont = Typeface.createFromAsset(context.getAssets(), "MUJI FONT Light.otf");

            Context appContext = getContext();
            Locale currentLocale = w.getAppLocale(appContext);
            List<LangSettingEntity> langSettingEntities = w.getLangSettings(appContext);
            LangSettingEntity currentLangSettingEntity = null;
            LangSettingEntity defaultLangSettingEntity = null;
            // Looks for the setting whose country, language and variant all equal the app locale.
            // The loop stops at that match, so a default entry is only remembered if it comes
            // earlier in the list. Example: a default entry first, then a match, sets both
            // variables, and the match wins below.
            for (LangSettingEntity langSetting : langSettingEntities) {
                if (currentLocale.getCountry().equals(langSetting.country) &&
                        currentLocale.getLanguage().equals(langSetting.language) &&
                        currentLocale.getVariant().equals(langSetting.variant)) {
                    currentLangSettingEntity = langSetting;
                    break;
                }

                if (langSetting.isDefaultLang){
                    defaultLangSettingEntity = langSetting;
                }
            }

            // With no exact match the default entry is used. With neither, entity stays null and
            // the label keeps the font.
            LangSettingEntity entity = null;
            if (currentLangSettingEntity != null){
                entity = currentLangSettingEntity;
            } else if (defaultLangSettingEntity != null){
                entity = defaultLangSettingEntity;
            }

            // The label uses the custom font unless the language setting turns it off
            boolean isApplyMujiFont = true;
            Map<String, Boolean> applyMujiFontForWord = null;
            Boolean isTargetWord = null;
            // The assignments inside the condition fetch the map and the flag in one pass. Only a
            // non-null "mujiMileLabel" value overrides the default of true.
            if (entity != null && (applyMujiFontForWord = entity.applyMujiFontForWord) != null &&
                    applyMujiFontForWord.containsKey("mujiMileLabel") &&
                    (isTargetWord = applyMujiFontForWord.get("mujiMileLabel")) != null){
                StringBuilder builder = new StringBuilder();
                builder.append("applyMujiFontForWord key = ").append("mujiMileLabel").append(", ");
                builder.append("value = ").append(isTargetWord).append(", ");
                builder.append("lang = ").append(entity.language);

                w.W();

                isApplyMujiFont = isTargetWord;
            } else {
                w.W();
            }

            if (isApplyMujiFont){
                applyTypeface(R.id.muji_mile_label, mujiFont);
            }
            // The mile number and the next-stage text always get the font, whatever the language
            // setting says.
            applyTypeface(R.id.muji_mile, mujiFont);
            applyTypeface(R.id.mile_for_next_stage, mujiFont);
        }
    }

    /**
     * The offset is viewSize times ratio in pixels. For example, viewSize 600 with ratio 0.240
     * moves the view 144 pixels down.
     */
    public final void translateByRatio(int viewId, float ratio) {

        View targetView = findViewById(viewId);
        targetView.setTranslationY(viewSize * ratio);
    }

    public final void applyTypeface(int viewId, Typeface typeface) {

        TextView textView = findViewById(viewId);
        textView.setTypeface(typeface);
    }

    public View getInnerContentArea(){

        return findViewById(R.id.inner_content_area);
    }

    public void setAccount(Account account) {

        setNextStageMile(account);
    }

    /**
     * With mileHidden, both the caption and the value are hidden. Nothing here sets them back to
     * visible, so once hidden they stay hidden for this view. Otherwise the text and its
     * accessibility description are formatted from account.nextGiftMile.
     */
    private void setNextStageMile(Account account) {

        TextView mileForNextStageText = findViewById(R.id.mile_for_next_stage_text);
        TextView mileForNextStage = findViewById(R.id.mile_for_next_stage);

        if (!(MujiApplication.config.mileHidden)) {
            mileForNextStage.setText(getContext().getString(R.string.passport_mile_for_next_stage_format, account.nextGiftMile));
            mileForNextStage.setContentDescription(
                    getContext().getString(R.string.accessibility_passport_mile_for_next_stage_format, account.nextGiftMile));
        } else {
            mileForNextStageText.setVisibility(GONE);
            mileForNextStage.setVisibility(GONE);
        }
    }

    public void setCurrentMile(long currentMile) {

        Point size = AppUtils.getDisplaySize(getContext());
        float textSize;
        // The text size shrinks with the character count of currentMile: 44dp for up to 6
        // characters, then 40, 36, 32 and 28 for 7 to 10, and 27 beyond that. A minus sign counts
        // as a character. Example: 1234567 has 7 characters, giving 40dp.
        if (String.valueOf(currentMile).length() <= 6) {
            textSize = 44;
        } else if (String.valueOf(currentMile).length() <= 7) {
            textSize = 40;
        } else if (String.valueOf(currentMile).length() <= 8) {
            textSize = 36;
        } else if (String.valueOf(currentMile).length() <= 9) {
            textSize = 32;
        } else if (String.valueOf(currentMile).length() <= 10) {
            textSize = 28;
        } else {
            textSize = 27;
        }
        // Displays 1280 pixels tall or less take 4dp off, so 1234567 gets 36dp there.
        if (size.y <= 1280) {
            textSize -= 4;
        }

        TextView mujiTextView = findViewById(R.id.muji_mile);
        mujiTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        String currentMileFormat;
        String contentDescription ;
        // With mileHidden the size is still applied, but the number is replaced by a fixed string
        // that has its own accessibility text.
        if (MujiApplication.config.mileHidden) {
            currentMileFormat = getContext().getString(R.string.muji_mile_none);
            contentDescription = getContext().getString(R.string.accessibility_muji_mile_none);
        } else {
            // Formats with AppUtils.getLocale() rather than the default locale. Accessibility
            // reads out the same text.
            currentMileFormat = String.format(AppUtils.getLocale(),
                    getContext().getString(R.string.muji_mile_current), currentMile);
            contentDescription = currentMileFormat;
        }

        TextView v = findViewById(R.id.muji_mile);
        v.setText(currentMileFormat);
        v.setContentDescription(contentDescription);
    }

    /**
     * Stores viewSize before the translateByRatio calls because they read it. The width and height
     * change the existing layout params object in place.
     */
    public void setViewSize(int viewSize) {

        this.viewSize = viewSize;

        View innerContentArea = getInnerContentArea();
        ViewGroup.LayoutParams layoutParams = innerContentArea.getLayoutParams();
        layoutParams.width = viewSize;
        layoutParams.height = viewSize;

        translateByRatio(R.id.muji_mile_label, 0.240f);
        translateByRatio(R.id.mile_for_next_stage, 0.810f);
        translateByRatio(R.id.mile_for_next_stage_text, 0.670f);
    }
}
