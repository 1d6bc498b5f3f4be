/*
 * Keeps a row of indicator views in a LinearLayout in step with a ViewPager: on each page
 * selection, the child at the page index is marked selected and all others unselected.
 */
package app.shopping.listing;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class IndicatorPageChangeListener implements ViewPager.OnPageChangeListener {
    public int pageCount;
    public int dotMargin = 0;
    public int dotSize = 12;
    public int dotHeight = 12;
    public Context context;
    public LinearLayout container;
    public int indicatorDrawable;
    public ViewPager pager;
    /**
     * All arguments are checked up front, and the pager must already have an adapter, or an
     * IllegalArgumentException is thrown.
     */
    public IndicatorPageChangeListener(Context context, LinearLayout container, ViewPager pager, int indicatorDrawable) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        if (container == null) {
            throw new IllegalArgumentException("containerView cannot be null");
        }
        if (pager == null) {
            throw new IllegalArgumentException("ViewPager cannot be null");
        }
        if (pager.getAdapter() == null) {
            throw new IllegalArgumentException("ViewPager does not have an adapter set on it.");
        }
        this.context = context;
        this.container = container;
        this.indicatorDrawable = indicatorDrawable;
        this.pager = pager;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // pageCount must be set to a nonzero value first, or the modulo throws
        // ArithmeticException; with pageCount 3, position 7 becomes 1.
        position %= pageCount;
        selectIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public final void selectIndicator(int position) {
        if (container == null) {
            return;
        }
        for (int j = 0; j < container.getChildCount(); j++) {
            // A position past the last child leaves every indicator unselected.
            container.getChildAt(j).setSelected(j == position);
        }
    }
}
