/*
 * Handles a language choice in the language settings radio group. The checked button's tag holds
 * LocaleEntity JSON. Its language is saved as applicationLangSetting in default SharedPreferences,
 * LangSettingFlg is set to true, and RestartActivity is started. Nothing happens for a cleared
 * selection, a group with one child, a view that is not an AppCompatRadioButton, or an empty tag.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;

import b.y.w;

import com.google.gson.Gson;

import net.velnebex.passport.android.RestartActivity;
import net.velnebex.passport.android.common.lang.entity.LocaleEntity;

public class LanguageRadioListener implements RadioGroup.OnCheckedChangeListener {

	public final LangSettingsFragment fragment;
	public final RadioGroup radioGroup;

	public LanguageRadioListener(LangSettingsFragment fragment, RadioGroup radioGroup) {
		this.fragment = fragment;
		this.radioGroup = radioGroup;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// RadioGroup reports -1 when the selection is cleared; a group with only one child offers
		// no choice, so it is ignored as well.
		if( checkedId != -1 && radioGroup.getChildCount() > 1 ) {
			// Checking if object is a radio button before casting to it
			if(fragment.rootView.findViewById(checkedId) instanceof AppCompatRadioButton) {
				AppCompatRadioButton newLang = fragment.rootView.findViewById(checkedId);

				// The tag must be a String; Gson maps its JSON onto LocaleEntity, so a tag whose
				// language is "en" stores "en".
				String localeJson = (String)newLang.getTag();

				if( !TextUtils.isEmpty(localeJson) ) {

					Gson gson = new Gson();
					LocaleEntity localeEntity = gson.fromJson(localeJson, LocaleEntity.class);

					Context context = fragment.getContext();
					String newLocaleString = localeEntity.language;

					// ここで設定変更
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("applicationLangSetting", newLocaleString);
					// commit writes synchronously, so both values are saved before RestartActivity
					// starts.
					editor.commit();

					{
						w.W();
					}

					// ここで言語切り替えしてアプリ再起動をさせる
					SharedPreferences langFlagPrefs = PreferenceManager.getDefaultSharedPreferences(fragment.getContext());
					SharedPreferences.Editor langFlagEditor = langFlagPrefs.edit();
					langFlagEditor.putBoolean("LangSettingFlg", true);
					langFlagEditor.commit();

					Intent langIntent = RestartActivity.newIntent(fragment.getContext());

					// Start Activity
					fragment.startActivity(langIntent);
				}
			}
		}
	}
}
