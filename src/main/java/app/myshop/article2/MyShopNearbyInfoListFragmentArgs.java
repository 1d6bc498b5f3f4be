/*
 * Wraps a raw argument map holding one ShopNearbyInfo under "shop_nearby_info" and derives
 * equality, hashing and printing from that single entry.
 */
package app.myshop.article2;

import java.util.HashMap;

import net.velnebex.passport.android.model.myshop.ShopNearbyInfo;

public class MyShopNearbyInfoListFragmentArgs {

    public final HashMap arguments = new HashMap();

    public ShopNearbyInfo getShopNearbyInfo() {
        return (ShopNearbyInfo) arguments.get("shop_nearby_info");
    }

    @Override
    public boolean equals(Object other) {
        if(this == other)
            return true;
        if(other == null || getClass() != other.getClass())
            return false;
        MyShopNearbyInfoListFragmentArgs that = (MyShopNearbyInfoListFragmentArgs) other;
        // A missing key and a key mapped to null both make the getter return null, so this
        // presence check is what tells them apart.
        if(arguments.containsKey("shop_nearby_info") != that.arguments.containsKey("shop_nearby_info"))
            return false;
        if(getShopNearbyInfo() != null ? !getShopNearbyInfo().equals(that.getShopNearbyInfo()) : that.getShopNearbyInfo() != null)
            return false;
        else
            return true;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // With no value the hash is 31; otherwise it is 31 plus the value's own hash.
        result = 31 * result + (getShopNearbyInfo() != null ? getShopNearbyInfo().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("MyShopNearbyInfoListFragmentArgs{").append("shopNearbyInfo=").append(getShopNearbyInfo()).append("}").toString();
    }
}
