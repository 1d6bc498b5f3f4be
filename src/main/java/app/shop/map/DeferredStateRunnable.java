package app.shop.map;

/**
 * Applies the detail truncation of the map fragment when run.
 */
public class DeferredStateRunnable implements Runnable {
    public final ShopSearchMapFragment.DetailListener owner;

    public DeferredStateRunnable(ShopSearchMapFragment.DetailListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The map fragment is reached through the listener's fragment field, and true is always
        // passed.
        ShopSearchMapFragment.applyDetailTruncation(owner.fragment, true);
    }
}
