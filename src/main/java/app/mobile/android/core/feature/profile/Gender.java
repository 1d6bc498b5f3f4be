/*
 * Maps each gender to the exact text written to the profile, held in genderName and returned by
 * getGenderName.
 */
package app.mobile.android.core.feature.profile;

/**
 * The member's gender as the Pinpoint profile names it (attribute ProfileGender).
 */
public enum Gender {
    Male("Male"),
    Female("Female"),
    Unknown("Unknown");

    public final String genderName;

    Gender(String genderName) {
        this.genderName = genderName;
    }

    public String getGenderName() {
        return genderName;
    }
}
