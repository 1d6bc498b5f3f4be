/*
 * Plain holder that Gson fills from the JSON keys with the same names. A key missing from an entry
 * leaves its field null or false.
 */
package net.velnebex.passport.android.common.lang.entity;

import java.util.Map;

/**
 * One entry of the app's language list (the asset lang_settings.json, read with Gson).
 */
public class LangSettingEntity {
    public String country;
    public String language;
    public String variant;
    public String titleName;
    public String contentDescription;
    public boolean isDefaultLang;
    public boolean isForceDefaultLang;
    public boolean isTabScrollable;
    /** Per word, whether the label keeps the app font, e.g. "mujiMileLabel": false. */
    public Map<String, Boolean> applyMujiFontForWord;
}
