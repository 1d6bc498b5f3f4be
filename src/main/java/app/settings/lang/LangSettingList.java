/*
 * Gson type token for deserializing a JSON list of LangSettingEntity objects.
 */
package app.settings.lang;

import java.util.List;

import net.velnebex.passport.android.common.lang.entity.LangSettingEntity;

public class LangSettingList extends com.google.gson.reflect.TypeToken<List<LangSettingEntity>> {
}
