/*
 * Fills a RadioGroup with one button per language entry and picks which button starts checked,
 * using the stored preference "applicationLangSetting" or, when that is empty, the entries'
 * forced-default and device-locale rules. Each button carries its entry's country, language and
 * variant as Gson JSON in its tag. The initial checks are made before the change listener is
 * attached, so only later choices reach LanguageRadioListener. Page tracking runs in onResume and
 * the toolbar is set in onScreenShown.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.util.AnalyticsTracker;
import app.base.BaseFragment;

import b.y.w;

import com.google.gson.Gson;

import java.util.Locale;
import java.util.Map;

import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;
import net.velnebex.passport.android.common.lang.entity.LocaleEntity;

import c.c.a.a.PageTracker;

import tw.com.mujipassport.android.app.R;

/**
 * Lists every entry from w.getLangSettingMap as a radio button and checks one of them. A later choice is handled
 * by LanguageRadioListener.
 */
public class LangSettingsFragment extends BaseFragment {

    public View rootView;

    @Override
    public void onResume() {
        // Reports the page with a name formatted from the country code string, before the
        // superclass resume runs.
        Context context = getContext();
        PageTracker.trackPage(
                new AnalyticsTracker(context),
                getActivity(),
                this.getString(
                        R.string.page_name_lang_settings,
                        this.getString(R.string.adobe_country_code)
                )
        );
        super.onResume();
    }

    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.lang_setting_radio_group);

        // Pixel sizes are read once and reused for every button and border; the same margin
        // dimension is used on both sides.
        int radioButtonHeight = this.getResources().getDimensionPixelSize(R.dimen.lang_setting_radio_button_height);
        int radioButtonLeftMargin = this.getResources().getDimensionPixelSize(R.dimen.margin_large);
        int radioButtonRightMargin = this.getResources().getDimensionPixelSize(R.dimen.margin_large);
        int radioButtonBorderHeight = this.getResources().getDimensionPixelSize(R.dimen.lang_setting_radio_button_border_height);

        Map<Integer, LangSettingEntity> langMap = w.getLangSettingMap(this.getContext());

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // A non-empty stored value switches selection to a plain match against each entry's
        // language; empty means no choice has been saved yet.
        String appLangSetting = sharedPrefs.getString("applicationLangSetting", "");
        if(appLangSetting == null || appLangSetting.equals("")){
            appLangSetting = "";
        }
        Gson gson = new Gson();
        // Each stays -1 unless a qualifying entry is seen; when several entries qualify, the last
        // one visited wins.
        int forcedLangRadioId = -1;
        int deviceLangRadioId = -1;
        int defaultLangRadioId = -1;
        // Buttons appear in the map's iteration order, each followed by its own border view, the
        // last button included.
        for(Map.Entry<Integer, LangSettingEntity> localeEntry : langMap.entrySet()){
            LangSettingEntity langSettingEntity = (LangSettingEntity)localeEntry.getValue();
            AppCompatRadioButton radioButton = (AppCompatRadioButton) this.getLayoutInflater().inflate(R.layout.lang_setting_radio_button, null);
            // MATCH_PARENT makes each button span the width of the group.
            RadioGroup.LayoutParams radioButtonLayoutParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, radioButtonHeight);
            radioButtonLayoutParams.setMargins(radioButtonLeftMargin, 0, radioButtonRightMargin, 0);
            radioButton.setLayoutParams(radioButtonLayoutParams);
            radioButton.setText(langSettingEntity.titleName);
            radioButton.setContentDescription(langSettingEntity.contentDescription);

            LocaleEntity localeEntity = new LocaleEntity();
            localeEntity.country = langSettingEntity.country;
            localeEntity.language = langSettingEntity.language;
            localeEntity.variant = langSettingEntity.variant;
            // Only country, language and variant are copied, so the tag does not carry the title
            // or the content description.
            radioButton.setTag(gson.toJson(localeEntity, LocaleEntity.class));

            // The button is added before any check call so the group can find it by its id.
            radioGroup.addView(radioButton);
            if(TextUtils.isEmpty(appLangSetting)){
                if(langSettingEntity.isForceDefaultLang){
                    forcedLangRadioId = radioButton.getId();
                }else{
                    Locale langLocale = w.getDeviceLocale();
                    // All three fields must equal the device locale's: an entry with country TW,
                    // language zh and an empty variant matches only a locale whose variant is also
                    // empty.
                    if(langSettingEntity.country.equals(langLocale.getCountry())
                            && langSettingEntity.language.equals(langLocale.getLanguage())
                            && langSettingEntity.variant.equals(langLocale.getVariant())){
                        deviceLangRadioId = radioButton.getId();
                    }
                }
            }else{
                // Only the language is compared, so two entries sharing a language but differing
                // in country are both checked in turn, leaving the later one checked.
                if(appLangSetting.equals(langSettingEntity.language)){
                    radioGroup.check(radioButton.getId());
                }
            }

            View radioButtonBorder = (View) this.getLayoutInflater().inflate(R.layout.lang_setting_radio_button_border, null);
            ConstraintLayout.LayoutParams barLayoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, radioButtonBorderHeight);
            barLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            radioButtonBorder.setLayoutParams(barLayoutParams);
            radioGroup.addView(radioButtonBorder);

            if(langSettingEntity.isDefaultLang){
                defaultLangRadioId = radioButton.getId();
            }
        }

        // Forced default wins, then the device locale, then the default language
        if(forcedLangRadioId != -1){
            radioGroup.check(forcedLangRadioId);
        }else if(deviceLangRadioId != -1){
            radioGroup.check(deviceLangRadioId);
        }else if(radioGroup.getCheckedRadioButtonId() == -1 && defaultLangRadioId != -1) {
            radioGroup.check(defaultLangRadioId);
        }

        // Attached last so the programmatic checks above do not trigger it.
        radioGroup.setOnCheckedChangeListener(new LanguageRadioListener(this, radioGroup));
    }

    @Override
    public void onScreenShown() {
        this.initToolbar();
        this.setToolbarTitle(this.getString(R.string.choose_language_title), this.getString(R.string.accessibility_choose_language_title));
        this.showToolbar();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        this.rootView = inflater.inflate(R.layout.fragment_lang_settings, container, false);
        return this.rootView;
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
