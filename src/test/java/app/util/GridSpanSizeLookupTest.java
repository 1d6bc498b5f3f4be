package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GridSpanSizeLookupTest {

    @Test
    public void messageRowAndBannerTakeTheFullWidth() {
        GridSpanSizeLookup many = new GridSpanSizeLookup(4, 2, true, 10);
        GridSpanSizeLookup few = new GridSpanSizeLookup(4, 2, true, 3);

        assertEquals(4, many.getSpanSize(0));
        assertEquals(2, many.getSpanSize(4));
        assertEquals(4, many.getSpanSize(7));
        assertEquals(4, few.getSpanSize(4));
        assertEquals(2, new GridSpanSizeLookup(4, 2).getSpanSize(7));
    }
}
