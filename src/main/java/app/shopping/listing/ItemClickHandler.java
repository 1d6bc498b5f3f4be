package app.shopping.listing;

/**
 * Declares no methods; the click listeners cast their adapter's instance of it to
 * ShoppingFragment.LinkClickHandler.
 */
public interface ItemClickHandler {
}
