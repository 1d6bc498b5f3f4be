/*
 * Orders shops by ascending distance using Float.compare, which also places NaN consistently after
 * all numbers.
 */
package app.shop.map;

import java.util.Comparator;

import net.velnebex.passport.android.model.Shop;

/**
 * Shop distance comparator
 */
public class ShopDistanceComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {
        // Elements must be Shop instances, because the raw casts throw ClassCastException
        // otherwise.
        Shop lhsShop = (Shop)lhs;
        Shop rhsShop = (Shop)rhs;
        return Float.compare(lhsShop.distance, rhsShop.distance);
    }

    public ShopDistanceComparator(ShopSearchMapFragment fragment) {
    }
}
