package app.shop.map;

/**
 * Applies the detail truncation of the map fragment when run.
 */
public class DeferredStateRunnable implements Runnable {
    public final ShopSearchMapFragment owner;

    public DeferredStateRunnable(ShopSearchMapFragment owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // True is always passed.
        owner.setDetailTextTruncated(true);
    }
}
