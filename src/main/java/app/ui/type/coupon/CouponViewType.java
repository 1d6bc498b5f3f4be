/*
 * Maps the coupon list's two row kinds to fixed ints, COUNT to 0 and CARD to 1, for use as
 * RecyclerView view types.
 */
package app.ui.type.coupon;

/**
 * The row kinds of the coupon list: the count row at the top, then a card per store group.
 */
public enum CouponViewType {
    COUNT(0),
    CARD(1);

    private final int viewType;

    CouponViewType(int viewType) {
        this.viewType = viewType;
    }

    public int getViewType() {
        return viewType;
    }
}
