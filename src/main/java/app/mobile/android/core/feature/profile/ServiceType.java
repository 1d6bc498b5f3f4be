/*
 * Maps each restore service to its profile text. Line's text is LINE, not its constant name, so
 * code must use restoreSettingName rather than name().
 */
package app.mobile.android.core.feature.profile;

/**
 * The services an account can be restored with, as the Pinpoint profile names them (attribute
 * RestoreSetting).
 */
public enum ServiceType {
    NetStore("NetStore"),
    MUJICard("MUJICard"),
    Line("LINE"),
    Twitter("Twitter"),
    Apple("Apple"),
    Google("Google");

    public final String restoreSettingName;

    ServiceType(String restoreSettingName) {
        this.restoreSettingName = restoreSettingName;
    }

    public String getRestoreSettingName() {
        return restoreSettingName;
    }
}
