/*
 * Holds the single required navigation argument transitionType, read from a Bundle by fromBundle
 * and stored boxed in the arguments map. getTransitionType unboxes it, and equals, hashCode and
 * toString all compare or print that one value.
 */
package app.favorite.article;

import android.os.Bundle;

import java.util.HashMap;

@SuppressWarnings("unused")
public class FavoriteFragmentArgs {
    public final HashMap arguments = new HashMap();

    @SuppressWarnings("unchecked")
    public static FavoriteFragmentArgs fromBundle(Bundle bundle) {
        FavoriteFragmentArgs __result = new FavoriteFragmentArgs();
        // The class loader is set before any read so the Bundle can unparcel its contents.
        bundle.setClassLoader(FavoriteFragmentArgs.class.getClassLoader());
        if (bundle.containsKey("transitionType")) {
            int transitionType;
            transitionType = bundle.getInt("transitionType");
            __result.arguments.put("transitionType", transitionType);
        } else {
            // There is no default, so a Bundle without transitionType cannot produce an instance.
            throw new IllegalArgumentException("Required argument \"transitionType\" is missing and does not have an android:defaultValue");
        }
        return __result;
    }

    @SuppressWarnings("unchecked")
    public int getTransitionType() {
        return (int) arguments.get("transitionType");
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        FavoriteFragmentArgs that = (FavoriteFragmentArgs) object;
        // Presence is compared first, then the value, so two instances holding the same int are
        // equal.
        if (arguments.containsKey("transitionType") != that.arguments.containsKey("transitionType")) {
            return false;
        }
        if (getTransitionType() != that.getTransitionType()) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Example: transitionType 2 gives 31 * 1 + 2 = 33.
        result = 31 * result + getTransitionType();
        return result;
    }

    @Override
    public String toString() {
        // Example output: FavoriteFragmentArgs{transitionType=2}.
        return "FavoriteFragmentArgs{"
            + "transitionType=" + getTransitionType()
            + "}";
    }
}
