/*
 * A Serializable argument that is compared by value. The constructor copies the given list, so
 * later changes to the caller's list don't reach it, and equals and hashCode depend on both the
 * order and the contents of the ids.
 */
package net.velnebex.passport.android.model.myshop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The argument "shop_nearby_info" of the nearby info list: the shops whose nearby information it
 * shows.
 */
public class ShopNearbyInfo implements Serializable {
    public List<String> shopIds;

    public ShopNearbyInfo(List<String> shopIds) {
        this.shopIds = new ArrayList<>(shopIds);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ShopNearbyInfo && shopIds.equals(((ShopNearbyInfo) other).shopIds);
    }

    @Override
    public int hashCode() {
        return shopIds.hashCode();
    }
}
