/*
 * Holds the "target" string and "transitionType" integer for the tab screen in a raw map and makes
 * two instances equal only when both keys are present or absent alike and their values match.
 */
package app.myshop.article2;

import java.util.HashMap;

public class MyShopTabFragmentArgs {

    public final HashMap arguments = new HashMap();

    public String getTarget() {
        return (String) arguments.get("target");
    }

    public int getTransitionType() {
        // The cast and unboxing need an Integer under "transitionType"; equals, hashCode and
        // toString depend on it too.
        return (Integer) arguments.get("transitionType");
    }

    @Override
    public boolean equals(Object other) {
        if(this == other)
            return true;
        if(other == null || getClass() != other.getClass())
            return false;
        MyShopTabFragmentArgs that = (MyShopTabFragmentArgs) other;
        // Comparing presence first keeps an absent "target" apart from one stored as null, since
        // both read back as null.
        if(arguments.containsKey("target") != that.arguments.containsKey("target"))
            return false;
        if(getTarget() != null ? !getTarget().equals(that.getTarget()) : that.getTarget() != null)
            return false;
        if(arguments.containsKey("transitionType") != that.arguments.containsKey("transitionType"))
            return false;
        if(getTransitionType() != that.getTransitionType())
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + (getTarget() != null ? getTarget().hashCode() : 0);
        result = 31 * result + getTransitionType();
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("MyShopTabFragmentArgs{").append("target=").append(getTarget()).append(", transitionType=").append(getTransitionType()).append("}").toString();
    }
}
