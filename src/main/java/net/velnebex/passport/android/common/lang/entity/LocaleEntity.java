/*
 * Gson maps its three fields to and from JSON keys with the same names.
 */
package net.velnebex.passport.android.common.lang.entity;

/**
 * A locale as stored in the tag of a language radio button (JSON through Gson).
 */
public class LocaleEntity {
    public String country;
    public String language;
    public String variant;
}
