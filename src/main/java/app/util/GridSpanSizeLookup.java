/*
 * Tells a GridLayoutManager how many spans each position takes. The banner's position is worked
 * out once in the constructor from the article count.
 */
package app.util;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Span sizes of the article grids: the message row at position 0 and the nearby-info banner take
 * the full width, every article card takes cardSpan (two cards a row in a 4-span grid).
 */
public class GridSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    public final int spanCount;
    public final int cardSpan;
    /** Position of the full-width banner, -1 without one. */
    public final int bannerPosition;

    public GridSpanSizeLookup(int spanCount, int cardSpan) {
        // No banner: bannerPosition becomes -1, which no position matches.
        this(spanCount, cardSpan, false, 0);
    }

    /**
     * With a banner: it follows the sixth article (position 7) when there are six or more articles,
     * else the last one (dataSize + 1), as the article adapter places it.
     */
    public GridSpanSizeLookup(int spanCount, int cardSpan, boolean hasBanner, int dataSize) {
        this.spanCount = spanCount;
        this.cardSpan = cardSpan;
        // Three articles give 3 + 1 = 4, after the message row at 0 and the articles at 1 to 3;
        // ten articles give 7.
        this.bannerPosition = !hasBanner ? -1 : dataSize >= 6 ? 7 : dataSize + 1;
    }

    @Override
    public int getSpanSize(int position) {
        return position == 0 || position == bannerPosition ? spanCount : cardSpan;
    }
}
